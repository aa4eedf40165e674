/*
 * A horizontal control for editing an RGB color that a subclass stores through getColor and
 * setColor, pairing a six-hex-digit text field with a swatch button. Every change ends in the
 * field's "value" property: typing, setValue and the color dialog's OK action all set it. The
 * property listener then parses the hex string, pushes it into setColor and repaints the swatch.
 * The button builds a modal color chooser dialog on first click and reuses it afterwards.
 */
package ch.welrorel.nukimas2.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.text.MaskFormatter;

public abstract class AbstractColorParamBox extends Box {

	private final JFormattedTextField _colorField;
	private final JButton _colorButton;

	private JDialog _dialog;
	private JColorChooser _chooser;

	public AbstractColorParamBox(final String dialogTitle) {
		super(BoxLayout.X_AXIS);

		MaskFormatter hexColorFormatter;
		try {
			// The mask accepts exactly six hexadecimal characters, matching the six-digit strings
			// written by the formatters below.
			hexColorFormatter = new MaskFormatter("HHHHHH");
		} catch (ParseException e) {
			// ここには来ない
			throw new Error();
		}

		{
			_colorField = new JFormattedTextField(hexColorFormatter);
			_colorField.setMaximumSize(new Dimension(75, 24));
			_colorField.setPreferredSize(new Dimension(75, 24));
			// The field holds its value as a lowercase hex string, e.g. color 0xFF8000 becomes
			// "ff8000"; getValue and the listener parse it back with radix 16.
			_colorField.setValue(String.format("%06x", getColor()));
		}
		{
			_colorButton = new JButton() {
				@Override
				protected void paintComponent(Graphics g) {
					g.setColor(getBackground());
					// Paints only a colored swatch inset by one pixel inside a one-pixel outline,
					// dark gray when enabled and light gray when disabled, in place of the normal
					// button face.
					g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
					g.setColor(isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
					g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				}
			};
			_colorButton.setBackground(new Color(getColor()));
			_colorButton.setBorderPainted(false);
			_colorButton.setMaximumSize(new Dimension(50, 24));
			_colorButton.setPreferredSize(new Dimension(50, 24));
		}

		add(_colorField);
		add(Box.createRigidArea(new Dimension(5, 0)));
		add(_colorButton);

		_colorField.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				int newValue = Integer.parseInt((String) e.getNewValue(), 16);
				// Skips setColor when the parsed value equals the stored color, e.g. when the
				// dialog confirms the color that was already set.
				if (newValue != getColor()) {
					setColor(newValue);
					_colorButton.setBackground(new Color(newValue));
				}
			}
		});
		_colorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_dialog == null) {
					_chooser = new JColorChooser();
					_chooser.setPreviewPanel(new JPanel());
					AbstractColorChooserPanel[] oldChooserPanels = _chooser.getChooserPanels();
					// Keeps every chooser panel except the first, in their original order, and the
					// empty preview panel replaces the default preview.
					AbstractColorChooserPanel[] newChooserPanels = new AbstractColorChooserPanel[oldChooserPanels.length - 1];
					System.arraycopy(oldChooserPanels, 1, newChooserPanels, 0, newChooserPanels.length);
					_chooser.setChooserPanels(newChooserPanels);

					ActionListener okListener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							Color newColor = _chooser.getColor();
							// getRGB includes an alpha byte, so masking to 24 bits keeps six
							// digits, e.g. opaque 0xFFFF8000 becomes "ff8000".
							_colorField.setValue(String.format("%06x", newColor.getRGB() & 0xFFFFFF));
						}
					};

					// The cancel listener is null, so closing the dialog without OK leaves the
					// field and color unchanged.
					_dialog = JColorChooser.createDialog(AbstractColorParamBox.this, dialogTitle, true, _chooser, okListener, null);
				}
				// Resynced on each opening because the field may have changed the color since the
				// dialog was last shown.
				_chooser.setColor(new Color(getColor()));
				_dialog.setVisible(true);
			}
		});
	}

	public int getValue() {
		return Integer.parseInt((String) _colorField.getValue(), 16);
	}

	public void setValue(int value) {
		// Masking keeps the string within the six-digit mask, e.g. 0x12345678 is written as
		// "345678".
		_colorField.setValue(String.format("%06x", value & 0xFFFFFF));
	}

	protected abstract int getColor();

	protected abstract void setColor(int color);

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwarded to both children so the field and the swatch button follow the box's enabled
		// state.
		_colorField.setEnabled(enabled);
		_colorButton.setEnabled(enabled);
	}
}
