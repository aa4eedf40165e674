/*
 * Lets the user edit a project's MovieOutputOptions in a modal dialog: output track, start and end
 * frame, frame step, file type and, on Windows, a video compressor. The controls start from the
 * project's stored options, with frames clamped to its frame count. The batch and OK buttons share
 * one listener, which asks for an output file, builds new MovieOutputOptions from the controls,
 * stores them in the project, records the chosen Action and disposes the dialog. Cancel, Escape
 * and closing the window dispose it leaving CANCEL, and callers read getAction once the modal
 * dialog has closed.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.NukimasQTUtils;
import ch.welrorel.nukimas2.core.BatchManager;
import ch.welrorel.nukimas2.core.MovieOutputOptions;
import ch.welrorel.nukimas2.core.Project;
import ch.welrorel.nukimas2.core.TrackInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MovieOutputOptionDialog extends JDialog {

    /**
     * The result of the dialog. The BATCH and OK names are set as the buttons' action commands and
     * parsed back with valueOf in the shared listener.
     */
    public static enum Action {
        BATCH, OK, CANCEL
    }
    
    /**
     * Stays CANCEL unless the batch or OK path completes, so closing the window or pressing Escape
     * reports CANCEL.
     */
    private Action _action = Action.CANCEL;
    
    public MovieOutputOptionDialog(Frame owner, final Project project) {
        super(owner, "出力設定", true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        JPanel panel = new JPanel(new BorderLayout(0, 20));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
        add(panel);

        // Holds the stored values shown at first. It is replaced in the project only when the
        // batch or OK path finishes.
        final MovieOutputOptions options = project.getOutputOptions();
        
        final TrackInfo trackInfo = project.getFinalTrackInfo();
        final int frameCount = project.getFrameCount(); 
        
        // 0. トラック
        final JComboBox trackCombo = new JComboBox(trackInfo.getNameList().toArray(new String[0]));
        if (Nukimas.MACOSX)
            trackCombo.setAlignmentY(0.46f);
        // An id missing from the current track list (indexOf gives -1) falls back to the first
        // track.
        int trackIndex = trackInfo.getIdList().indexOf(options.getTrackId());
        trackCombo.setSelectedIndex(trackIndex != -1 ? trackIndex : 0);
        Box trackBox = Box.createHorizontalBox();
        trackBox.add(new JLabel("出力するトラック:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        trackBox.add(Box.createHorizontalStrut(5));
        trackBox.add(trackCombo);
        trackBox.add(Box.createHorizontalGlue());
        
        // 1. 開始フレーム
        final JSpinner startSpinner = new JSpinner(new SpinnerNumberModel(Math.min(options.getStartFrame(), frameCount), 1, frameCount, 1));
        startSpinner.setMaximumSize(new Dimension(75, 24));
        startSpinner.setPreferredSize(new Dimension(75, 24));
        Box startBox = Box.createHorizontalBox();
        startBox.add(new JLabel("開始フレーム:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        startBox.add(Box.createHorizontalStrut(Nukimas.MACOSX ? 8 : 5));
        startBox.add(startSpinner);
        startBox.add(Box.createHorizontalGlue());
        
        // 2. 終了フレーム
        final JSpinner endSpinner = new JSpinner(new SpinnerNumberModel(Math.min(options.getEndFrame(), frameCount), 1, frameCount, 1));
        endSpinner.setMaximumSize(new Dimension(75, 24));
        endSpinner.setPreferredSize(new Dimension(75, 24));
        Box endBox = Box.createHorizontalBox();
        endBox.add(new JLabel("終了フレーム:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        endBox.add(Box.createHorizontalStrut(Nukimas.MACOSX ? 8 : 5));
        endBox.add(endSpinner);
        endBox.add(Box.createHorizontalGlue());

        // 3. フレームレート
        final JComboBox stepsCombo = new JComboBox(new String[] {
                "そのまま", "1/2", "1/4", "1/8", "1/16"
        });
        stepsCombo.setMaximumSize(new Dimension(150, stepsCombo.getMaximumSize().height));
        stepsCombo.setPreferredSize(new Dimension(150, stepsCombo.getPreferredSize().height));
        if (Nukimas.MACOSX)
            stepsCombo.setAlignmentY(0.46f);
        // Index i stands for a step of 1 << i, so indices 0 to 4 give 1, 2, 4, 8 and 16. A stored
        // step matching none of them leaves the first entry selected.
        for (int i = 0; i < stepsCombo.getItemCount(); i++) {
            if ((1 << i) == options.getSteps()) {
                stepsCombo.setSelectedIndex(i);
                break;
            }
        }
        Box stepsBox = Box.createHorizontalBox();
        stepsBox.add(new JLabel("フレームレート:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        stepsBox.add(Box.createHorizontalStrut(5));
        stepsBox.add(stepsCombo);
        stepsBox.add(Box.createHorizontalGlue());

        // 4. 出力形式
        MovieOutputOptions.OutputType[] outputTypeItems =
            NukimasQTUtils.hasQT() ? MovieOutputOptions.OutputType.values() :
                new MovieOutputOptions.OutputType[] {
                    MovieOutputOptions.OutputType.AVIWithoutAlpha,
                    MovieOutputOptions.OutputType.AVIWithAlpha
                };
        // When hasQT is false only the two AVI types are listed. A stored type that is not in the
        // list leaves the combo on its first entry.
        final JComboBox outputTypeCombo = new JComboBox(outputTypeItems);
        outputTypeCombo.setSelectedItem(options.getOutputType());
        if (Nukimas.MACOSX)
            outputTypeCombo.setAlignmentY(0.46f);
        Box outputTypeBox = Box.createHorizontalBox();
        outputTypeBox.add(new JLabel("ファイル形式:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        outputTypeBox.add(Box.createHorizontalStrut(5));
        outputTypeBox.add(outputTypeCombo);
        outputTypeBox.add(Box.createHorizontalGlue());

        // 5. ビデオ圧縮
        final DSVideoCompressorBox dsVideoCompressorBox = (Nukimas.WINDOWS) ?
                new DSVideoCompressorBox(options.getDSVideoCompressorName(),
                                         options.getDSVideoCompressorConfig(),
                                         !((MovieOutputOptions.OutputType)outputTypeCombo.getSelectedItem()).isMov()) :
                null;
        
        // The compressor row exists only on Windows, where dsVideoCompressorBox is non-null. It
        // starts enabled only for a type that is not mov.
        Box centerBox = Box.createVerticalBox();
        centerBox.add(trackBox);
        centerBox.add(Box.createVerticalStrut(5));
        centerBox.add(startBox);
        centerBox.add(Box.createVerticalStrut(5));
        centerBox.add(endBox);
        centerBox.add(Box.createVerticalStrut(5));
        centerBox.add(stepsBox);
        centerBox.add(Box.createVerticalStrut(5));
        centerBox.add(outputTypeBox);
        if (Nukimas.WINDOWS) {
            centerBox.add(Box.createVerticalStrut(5));
            centerBox.add(dsVideoCompressorBox);
        }
        
        JButton batchButton = new JButton("バッチ登録...");
        JButton okButton = new JButton(" 出力...");
        JButton cancelButton = new JButton("キャンセル");
        
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        okButton.setMinimumSize(cancelButton.getMinimumSize());
        
        Box southBox = Box.createHorizontalBox();
        southBox.add(batchButton);
        southBox.add(Box.createHorizontalGlue());
        // On Mac OS X the cancel button goes before OK, elsewhere OK comes first; the batch button
        // stays at the left either way.
        if (Nukimas.MACOSX) {
            southBox.add(cancelButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(okButton);
        } else {
            southBox.add(okButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(cancelButton);
        }

        panel.add(centerBox, BorderLayout.CENTER);
        panel.add(southBox, BorderLayout.SOUTH);
        
        // start/end frame
        final ChangeListener startListener = new ChangeListener() {

            // Raising the end spinner's minimum to the start value keeps end at or above start.
            // Moving start to 30 while end is 20 sets end to 30 and stops it going lower.
            @Override
            public void stateChanged(ChangeEvent e) {
                Integer value = (Integer)startSpinner.getValue();
                ((SpinnerNumberModel)endSpinner.getModel()).setMinimum(value);
                if ((Integer)endSpinner.getValue() < value)
                    endSpinner.setValue(value);
            }
            
        };
        startSpinner.addChangeListener(startListener);
        // Applied once now, so the end frame keeps to the start frame from the first.
        startListener.stateChanged(null);
        
        // DSVideoCompressorBox ON/OFF
        outputTypeCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events count, since a change of selection also fires a DESELECTED
                // event for the old item. Off Windows there is no box to toggle.
                if (e.getStateChange() == ItemEvent.SELECTED &&
                        dsVideoCompressorBox != null) {
                    MovieOutputOptions.OutputType outputType =
                        (MovieOutputOptions.OutputType)outputTypeCombo.getSelectedItem();
                    dsVideoCompressorBox.setEnabled(!outputType.isMov());
                }
            }
            
        });
        
        // batchButton + okButton
        ActionListener batchOrOKListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The button's action command tells batch from OK, so one listener serves both.
                final Action action = Action.valueOf(e.getActionCommand());
                
                // determine filename
                File file = options.getFile();
                // The suggested name keeps the previous output file's base name, or the project
                // name when there was none, with the extension set by the type. For example, a
                // previous "clip.avi" with a mov type gives "clip.mov".
                String filename = (file != null) ? file.getName() : project.getName(); 
                int lastDot = filename.lastIndexOf('.');
                if (lastDot != -1)
                    filename = filename.substring(0, lastDot);
                MovieOutputOptions.OutputType outputType =
                    (MovieOutputOptions.OutputType)outputTypeCombo.getSelectedItem();
                filename += (outputType.isMov() ? ".mov" : ".avi");
                
                // file output dialog
                FileDialog fileDialog = new FileDialog(MovieOutputOptionDialog.this,
                        (action == Action.OK) ? "出力ファイル" : "出力ファイル（バッチ登録）", FileDialog.SAVE);
                // The file dialog opens in the previous output file's folder, else in the project
                // file's folder, else in its own default.
                if (file != null)
                    fileDialog.setDirectory(file.getParentFile().getAbsolutePath());
                else if (project.getFile() != null)
                    fileDialog.setDirectory(project.getFile().getParentFile().getAbsolutePath());
                fileDialog.setFile(filename);
                
                // Cancelling the file dialog returns with this dialog still open. For a batch
                // entry, a file already used by another batch entry shows an alert and reopens the
                // file dialog, until a free name is chosen or the user cancels.
                while (true) {
                    fileDialog.setVisible(true);
                    filename = fileDialog.getFile();
                    if (filename == null)
                        return;
                    
                    file = new File(fileDialog.getDirectory(), filename);
                    if (action == Action.BATCH && BatchManager.outputFileExists(file)) {
                        Alert.show(MovieOutputOptionDialog.this, "出力ファイル名の重複",
                                "同じ出力ファイル名で登録されているバッチ登録がすでに存在します。他のファイル名を使用してください。");
                        continue;
                    }
                    
                    break;
                }
                // Any file already at the chosen path is deleted before the options are stored.
                file.delete();
                
                // The step is rebuilt as 1 << selected index, so index 2 gives 4. Compressor name
                // and config are null when there is no compressor row.
                MovieOutputOptions newOptions = new MovieOutputOptions(
                        trackInfo.getId(trackCombo.getSelectedIndex()),
                        (Integer)startSpinner.getValue(), (Integer)endSpinner.getValue(),
                        1 << stepsCombo.getSelectedIndex(),
                        (MovieOutputOptions.OutputType)outputTypeCombo.getSelectedItem(),
                        (dsVideoCompressorBox != null) ? dsVideoCompressorBox.getSelectedName() : null,
                        (dsVideoCompressorBox != null) ? dsVideoCompressorBox.getConfig() : null,
                        file);
                project.setOutputOptions(newOptions);
                
                // _action is set just before dispose so that getAction reflects the path that
                // finished.
                _action = action;
                dispose();
            }
            
        };
        
        batchButton.setActionCommand(Action.BATCH.name());
        batchButton.addActionListener(batchOrOKListener);
        okButton.setActionCommand(Action.OK.name());
        okButton.addActionListener(batchOrOKListener);
        
        // cancelButton
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                _action = Action.CANCEL;
                dispose();
            }
            
        });
        
        // escape key listener
        KeyListener escapeListener = new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape disposes without touching _action, which reads CANCEL at this point
                // because the other paths dispose right after setting it.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
            
        };
        // The listener is attached to every control, and to the spinners' editor text fields,
        // because key events go to those fields rather than to the spinners.
        trackCombo.addKeyListener(escapeListener);
        ((JSpinner.DefaultEditor)startSpinner.getEditor()).getTextField().addKeyListener(escapeListener);
        ((JSpinner.DefaultEditor)endSpinner.getEditor()).getTextField().addKeyListener(escapeListener);
        stepsCombo.addKeyListener(escapeListener);
        outputTypeCombo.addKeyListener(escapeListener);
        batchButton.addKeyListener(escapeListener);
        okButton.addKeyListener(escapeListener);
        cancelButton.addKeyListener(escapeListener);
        
        // set default button
        getRootPane().setDefaultButton(okButton);
        
        pack();
        setSize(Math.max(getWidth(), 450), getHeight());

        // set position
        Dimension mySize = getSize();
        Dimension ownerSize = getOwner().getSize();
        Point ownerLocation = getOwner().getLocation();
        int x, y;
        // The dialog is centred horizontally on the owner and placed 2/5 of the spare height down.
        // A 450 by 300 dialog over a 1000 by 800 owner at (0, 0) lands at (275, 200).
        x = ownerLocation.x + ((ownerSize.width - mySize.width) / 2);
        y = ownerLocation.y + ((ownerSize.height - mySize.height) * 2/5);
        // If either coordinate is negative, as when the owner is smaller than the dialog or sits
        // beyond the left or top edge, the position falls back to (100, 100).
        if (x < 0 || y < 0) {
            x = 100;
            y = 100;
        }
        setLocation(x, y);
    }
    
    /**
     * Read after the modal setVisible(true) returns. It gives BATCH or OK only when new options
     * were stored in the project, and CANCEL otherwise.
     */
    public Action getAction() {
        return _action;
    }
    
}
