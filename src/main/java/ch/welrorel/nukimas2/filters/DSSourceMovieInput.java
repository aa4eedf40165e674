/*
 * Movie source input that opens files through DSSourceMovie and passes along a user-chosen flag
 * for whether the movie's alpha channel is used. On a load failure it logs at INFO, shows an alert
 * to the given owner and returns null. Its editor adds an alpha checkbox under the inherited
 * fields. Toggling the checkbox marks the input dirty and rebuilds the source movie so the new
 * flag takes effect.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.view.Alert;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * DSSourceMovie を使用する動画ソースです。
 */
public class DSSourceMovieInput extends AbstractSourceMovieInput {
	private static final long serialVersionUID = 96336956730044187L;

	private static final Logger _logger = Logger.getLogger(DSSourceMovieInput.class.getName());

	private boolean _hasAlpha;

	public DSSourceMovieInput() {}

	public DSSourceMovieInput(File file) {
		super(file);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Serialization restores subclass fields after this method returns, so the movie is built
		// here only for this exact class; building it here for a subclass would read that
		// subclass's state before it is restored.
		if (getClass() == DSSourceMovieInput.class) createSourceMovieInReadObject();
	}

	@Override protected SourceMovie createSourceMovie(File file, Frame alertOwner) {
		try {
			return new DSSourceMovie(file, _hasAlpha);
		} catch (SourceMovieLoadingException e) {
			String message = String.format("動画の読み込みに失敗しました。%s は動画ファイルでないか、" +
					"壊れているか、または非対応の形式であると思われます。", file.getName());
			_logger.log(Level.INFO, message, e);
			Alert.show(alertOwner, "動画の読み込みに失敗しました", message);
			return null;
		}
	}

	@Override protected String getDefaultName() { return "動画ソース"; }

	@Override public JComponent createFilterEditorComponent() {
		_editorComponent = new DSEditorComponent();
		updateEditorComponent();
		return _editorComponent;
	}

	private class DSEditorComponent extends EditorComponent {
		private final JCheckBox _hasAlphaCheck;

		public DSEditorComponent() {
			_hasAlphaCheck = new JCheckBox("アルファチャンネル有効");
			Box hasAlphaBox = Box.createHorizontalBox();
			hasAlphaBox.add(_hasAlphaCheck);
			hasAlphaBox.add(Box.createHorizontalGlue());
			_boxOfFields.add(Box.createRigidArea(new Dimension(0, 3)));
			_boxOfFields.add(hasAlphaBox);
			_hasAlphaCheck.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					boolean newHasAlpha = _hasAlphaCheck.isSelected();
					if (newHasAlpha != _hasAlpha) {
						_hasAlpha = newHasAlpha;
						_dirty = true;
						recreateSourceMovie();
					}
				}
			});
		}

		@Override protected void update() {
			super.update();
			// The checkbox follows _hasAlpha only while the field box is shown; a hidden box keeps
			// its last state until a later update.
			if (_boxOfFields.isVisible()) {
				_hasAlphaCheck.setSelected(_hasAlpha);
			}
		}
	}
}
