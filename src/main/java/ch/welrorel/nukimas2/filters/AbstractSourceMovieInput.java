/*
 * Wraps a movie file as an input filter, adding one frame per frame set to the pipeline. The
 * subclass turns a file into a SourceMovie through createSourceMovie. doFilter reads pixels at the
 * requested frame number plus a frame offset and tags each frame with this filter's track id.
 * validateTrackInfo registers that track under the file name. _file, _frameOffset and _trackId are
 * saved fields, while the movie and the editor are transient and rebuilt from _file. A nested
 * Swing editor shows the movie's size, duration, frame rate and frame count, and lets the user
 * pick a new file or change the offset.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.commander.CommanderUtils;
import ch.welrorel.nukimas2.core.AbstractFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.FrameSetInput;
import ch.welrorel.nukimas2.core.TrackInfo;
import ch.welrorel.nukimas2.view.Alert;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ソース動画のInputフィルタの抽象クラス。
 *
 */
public abstract class AbstractSourceMovieInput extends AbstractFilter implements FrameSetInput {
	
	private static final long serialVersionUID = -8107125711654804650L;

	private static final Logger _logger = Logger.getLogger(AbstractSourceMovieInput.class.getName());
    
	/**
	 * Random per instance and not transient, so it is saved with the filter. The same id appears
	 * in the track info and on every frame this input produces, which ties the frames to their
	 * track.
	 */
	private final UUID _trackId = UUID.randomUUID();
    
	private File _file;
    
	/**
	 * Source frames skipped at the start. Output frame n reads source frame n + offset, and the
	 * frame count shrinks by the offset: a 300-frame movie with offset 10 gives 290 frames, and
	 * output frame 0 is source frame 10.
	 */
	private int _frameOffset;
    
    /**
     * Null when no file is set, when loading failed, or after dispose. Every reader checks for
     * null and then yields no frames, zero count or "N/A".
     */
    private transient SourceMovie _sourceMovie;
    
    // Editor Component
    protected transient EditorComponent _editorComponent;
    
    /**
     * Leaves the filter with no file and no movie, so it reports zero frames until a file is
     * chosen in the editor.
     */
    public AbstractSourceMovieInput() {
    }
    
    /**
     * The file is recorded, and the filter marked dirty, only when createSourceMovie returns a
     * movie. A failed load leaves the filter as if no file had been given. No owner frame is
     * passed because no window exists yet.
     */
    public AbstractSourceMovieInput(File file) {
        _sourceMovie = createSourceMovie(file, null);
        if (_sourceMovie != null) {
            _file = file;
            _dirty = true;
        }
	}

    /**
     * ソース動画ファイルからSourceMovieオブジェクトを作る。
     * 
     * @param file ソース動画ファイル。 
     * @param owner 親フレーム。
     * @return SourceMovieオブジェクト。
     */
    protected abstract SourceMovie createSourceMovie(File file, Frame owner);
    
    /**
     * 逆シリアル化の後処理として、SourceMovieオブジェクトを作る。
     */
    protected void createSourceMovieInReadObject() {
        // When the saved path no longer exists, the movie stays null and the user is told through
        // an alert with no parent window. _file is kept, so the name and tooltip still show the
        // missing path.
        if (_file != null) {
        	if (_file.exists()) {
        		_sourceMovie = createSourceMovie(_file, null);
        	} else {
        		String message = String.format("動画ファイル %s が見つかりません。", _file.getAbsolutePath());
        		_logger.log(Level.INFO, message);
        		Alert.show((Frame) null, "動画の読み込みに失敗しました", message);
        	}
        }
    }

    /**
     * 既存のファイルからSourceMovieオブジェクトを再作成する。
     */
    protected void recreateSourceMovie() {
        // The old movie is disposed before the file is reopened, so two movies never hold the same
        // file at once. paramsChanged is then called with no flags.
        if (_file != null) {
            disposeSourceMovie();
            _sourceMovie = createSourceMovie(_file, null);
            paramsChanged();
        }
    }
    
    protected abstract String getDefaultName();
    
    /**
     * Nulls the field after disposing, so a repeated call, or dispose followed by a recreate,
     * never disposes the same movie twice.
     */
    private void disposeSourceMovie() {
        if (_sourceMovie != null) {
            _sourceMovie.dispose();
            _sourceMovie = null;
        }
    }

    public void dispose() {
        disposeSourceMovie();
    }

    public String getName() {
        if (_file == null) {
            return getDefaultName();
        } else {
            // Appends the file name to the default name, for example "<default> : clip.mov". The
            // tooltip gives the full path instead.
            return String.format("%s : %s", getDefaultName(), _file.getName());
        }
    }
    
    public String getToolTipText() {
        return _file != null ? _file.getAbsolutePath() : null;
    }

    public int getFrameCount() {
        // The offset is subtracted from the movie's own count, so the count falls as the offset
        // grows.
        return _sourceMovie != null ? _sourceMovie.getFrameCount() - _frameOffset : 0;
    }

    @Override
    public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
        // Appends this input's track after the tracks already present. Without a file the track is
        // numbered after them: with 2 existing tracks it becomes "(トラック 3)".
        TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
        String trackName;
        if (_file != null) {
            trackName = _file.getName();
        } else {
            trackName = String.format("(トラック %d)", trackInfo.getTrackCount() + 1);
        }
        outputTrackInfo = outputTrackInfo.append(_trackId, trackName);

        // The editor refresh is queued on the Swing event thread with invokeLater, so the labels
        // change there whatever thread validated the track info.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateEditorComponent();
            }
        });
        
        return outputTrackInfo;
    }

	/**
	 * Without a movie nothing is added, so the frame set carries no frame for this track.
	 */
	public void doFilter(FrameSet frameSet) throws FilterException {
	    if (_sourceMovie != null) {
	        // A time scale of 0 means no input has set timing yet. This input then supplies time
	        // and duration for the frame number from the movie's own media time scale, and leaves
	        // timing set earlier alone.
	        if (frameSet.getTimeScale() == 0) {
	            SourceMovie.TimeInfo timeInfo = _sourceMovie.frameToMediaTime(frameSet.getFrameNumber());
	            frameSet.setTimeInfo(_sourceMovie.getMediaTimeScale(), timeInfo.time, timeInfo.duration);
	        }
	        int[] pixels = _sourceMovie.grabPixels(frameSet.getFrameNumber() + _frameOffset);
			// The fully qualified name is needed because java.awt.Frame is imported under the same
			// simple name.
			frameSet.getFrames().add(new ch.welrorel.nukimas2.core.Frame(_trackId, _sourceMovie.getFrameSize(), pixels));
	    }
	}

    public JComponent createFilterEditorComponent() {
        // The reference is kept so updateEditorComponent can refresh this editor later, for
        // example after track validation.
        _editorComponent = new EditorComponent();
        updateEditorComponent();
        return _editorComponent;
    }

    protected void updateEditorComponent() {
        if (_editorComponent != null) {
            _editorComponent.update();
        }
    }
    
    /**
     * A non-static inner class, so its listeners read and write the outer filter's _file,
     * _frameOffset and _sourceMovie directly.
     */
    protected class EditorComponent extends Box {
        
        /**
         * Holds every information row and the offset row, and is hidden while no file is set.
         */
        protected final Box _boxOfFields;
        
        private final JLabel _frameSizeField;
        private final JLabel _durationField;
        private final JLabel _fpsField;
        private final JLabel _frameCountField;
        private final JSpinner _offsetSpinner;

        public EditorComponent() {
            super(BoxLayout.Y_AXIS);

            JLabel frameSizeLabel = new JLabel("画像サイズ:");
            JLabel durationLabel = new JLabel("再生時間:");
            JLabel fpsLabel = new JLabel("フレームレート:");
            JLabel frameCountLabel = new JLabel("フレーム数:");
            JLabel offsetLabel = new JLabel("オフセット:");

            UIUtils.adjustLabelWidth(frameSizeLabel, durationLabel, fpsLabel,
                frameCountLabel, offsetLabel);

            _frameSizeField = new JLabel();
            Box frameSizeBox = Box.createHorizontalBox();
            frameSizeBox.add(frameSizeLabel);
            frameSizeBox.add(Box.createRigidArea(new Dimension(5, 0)));
            frameSizeBox.add(_frameSizeField);
            frameSizeBox.add(Box.createHorizontalGlue());

            _durationField = new JLabel();
            Box durationBox = Box.createHorizontalBox();
            durationBox.add(durationLabel);
            durationBox.add(Box.createRigidArea(new Dimension(5, 0)));
            durationBox.add(_durationField);
            durationBox.add(Box.createHorizontalGlue());

            _fpsField = new JLabel();
            Box fpsBox = Box.createHorizontalBox();
            fpsBox.add(fpsLabel);
            fpsBox.add(Box.createRigidArea(new Dimension(5, 0)));
            fpsBox.add(_fpsField);
            fpsBox.add(Box.createHorizontalGlue());

            _frameCountField = new JLabel();
            Box frameCountBox = Box.createHorizontalBox();
            frameCountBox.add(frameCountLabel);
            frameCountBox.add(Box.createRigidArea(new Dimension(5, 0)));
            frameCountBox.add(_frameCountField);
            frameCountBox.add(Box.createHorizontalGlue());
            
            // Starts with no real bounds. update narrows them to the loaded movie's frame range.
            _offsetSpinner = new JSpinner(new SpinnerNumberModel(
                    _frameOffset, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
            _offsetSpinner.setMaximumSize(new Dimension(75, 24));
            _offsetSpinner.setPreferredSize(new Dimension(75, 24));
            Box offsetBox = Box.createHorizontalBox();
            offsetBox.add(offsetLabel);
            offsetBox.add(Box.createRigidArea(new Dimension(5, 0)));
            offsetBox.add(_offsetSpinner);
            offsetBox.add(Box.createRigidArea(new Dimension(5, 0)));
            offsetBox.add(new JLabel("フレーム"));
            offsetBox.add(Box.createHorizontalGlue());

            JButton button = new JButton("参照...");
            Box buttonBox = Box.createHorizontalBox();
            buttonBox.add(button);
            buttonBox.add(Box.createHorizontalGlue());
            
            _boxOfFields = Box.createVerticalBox();
            _boxOfFields.add(Box.createRigidArea(new Dimension(0, 8)));
            _boxOfFields.add(frameSizeBox);
            _boxOfFields.add(Box.createRigidArea(new Dimension(0, 9)));
            _boxOfFields.add(durationBox);
            _boxOfFields.add(Box.createRigidArea(new Dimension(0, 9)));
            _boxOfFields.add(fpsBox);
            _boxOfFields.add(Box.createRigidArea(new Dimension(0, 9)));
            _boxOfFields.add(frameCountBox);
            _boxOfFields.add(Box.createRigidArea(new Dimension(0, 5)));
            _boxOfFields.add(offsetBox);

            add(buttonBox);
            add(_boxOfFields);

            CommanderUtils.attachStandardEditCommander(_offsetSpinner);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The owner window is found by walking up the component tree. It is also
                    // passed to createSourceMovie as the parent frame.
                    Frame owner = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, EditorComponent.this);
                    FileDialog dialog = new FileDialog(owner, "動画ソースを選択", FileDialog.LOAD);
                    // Opens the dialog on the current file's folder, with that file preselected.
                    if (_file != null) {
                        dialog.setDirectory(_file.getParentFile().getAbsolutePath());
                        dialog.setFile(_file.getName());
                    }
                    dialog.setVisible(true);
                    String filename = dialog.getFile();
                    // A null file name means the dialog was cancelled, and nothing changes.
                    if (filename != null) {
                        // The current movie is disposed before the new file is tried. If loading
                        // fails, no movie stays loaded while _file keeps its previous path.
                        disposeSourceMovie();
                        File file = new File(dialog.getDirectory(), filename);
                        _sourceMovie = createSourceMovie(file, owner);
                        if (_sourceMovie != null) {
                            _file = file;
                            _dirty = true;
                            // Both flags are raised because the track name and the filter name are
                            // built from _file.
                            paramsChanged(FilterObserver.VALIDATE_TRACK_INFO
                                    | FilterObserver.FILTER_NAME_CHANGED);
                        }
                    }
                }
            });
            
            _offsetSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Integer value = (Integer)_offsetSpinner.getValue();
                    // update calls setValue with the current offset, which fires this listener
                    // too. The equality check keeps that refresh from marking the filter dirty or
                    // sending a change.
                    if (value.intValue() != _frameOffset) {
                        _frameOffset = value;
                        _dirty = true;
                        // FRAME_COUNT_CHANGED is raised because getFrameCount subtracts the
                        // offset.
                        paramsChanged(FilterObserver.FRAME_COUNT_CHANGED);
                    }
                }
            });
        }
        
        protected void update() {
            // There are three display states: no file (fields hidden), a file whose movie failed
            // to load (fields show "N/A"), and a loaded movie (real values with offset bounds).
            if (_file == null) {
                _boxOfFields.setVisible(false);
            } else {
                if (_sourceMovie != null) {
                	Dimension frameSize = _sourceMovie.getFrameSize();
                    
                    int mediaTimeScale = _sourceMovie.getMediaTimeScale();
                    long mediaDuration = _sourceMovie.getMediaDuration();
                    // Duration in media units divided by units per second: 60000 units at a scale
                    // of 600 gives 100 seconds.
                    double seconds = (double)mediaDuration / mediaTimeScale;
                    
                    int frameCount = _sourceMovie.getFrameCount();

                    _frameSizeField.setText(String.format("%d x %d", frameSize.width, frameSize.height));
                    // Hours and minutes come from whole seconds; the seconds part keeps a
                    // fraction. Example: 3725.5 s shows as "1:02:05.50".
                    _durationField.setText(String.format("%d:%02d:%05.2f",
                            (int)seconds / 3600, ((int)seconds / 60) % 60, seconds % 60));
                    // Frames per second from the whole count and duration: 3000 frames over 100
                    // seconds shows "30.000".
                    _fpsField.setText(String.format("%.3f", (double)frameCount / seconds));
                    _frameCountField.setText(Integer.toString(frameCount));
                    // The offset stays within the source, from 0 to its last frame.
                    ((SpinnerNumberModel)_offsetSpinner.getModel()).setMinimum(0);
                    ((SpinnerNumberModel)_offsetSpinner.getModel()).setMaximum(frameCount - 1);
                } else {
                    _frameSizeField.setText("N/A");
                    _durationField.setText("N/A");
                    _fpsField.setText("N/A");
                    _frameCountField.setText("N/A");
                }
                // Runs after the bounds are updated, so the shown value reflects the current
                // limits.
                _offsetSpinner.setValue(_frameOffset);
                _boxOfFields.setVisible(true);
            }
        }
    }
}
