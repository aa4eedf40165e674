/*
 * Masks a frame in place, either outside a rectangle set by four margins measured from the frame
 * edges or, when inverted, inside it. doFilter caps the margins to the frame size and passes one
 * or four half-open rectangles to paint. paint either overwrites those pixels with an opaque color
 * or zeroes their alpha while keeping RGB. The editor stacks the inherited track controls, the
 * margin spinners, an invert checkbox and a fill checkbox with a color picker. Each listener
 * writes its field only when the value really changes, then sets _dirty and calls paramsChanged.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.AbstractColorParamBox;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 矩形にフレームをクロップするフィルタです。
 */
public class CropFilter extends AbstractSimpleFilter {
	private static final long serialVersionUID = -8845333403458325458L;

	/**
	 * Margins in pixels from each edge; the spinners keep them at zero or more, and doFilter caps
	 * each one at the frame width or height.
	 */
	private int _left;
	private int _top;
	private int _right;
	private int _bottom;
	/**
	 * _inverse paints the inner rectangle instead of the margins; _opaque chooses filling with
	 * _color over clearing alpha; only the RGB bits of _color matter, because doFilter forces its
	 * alpha byte to 0xff.
	 */
	private boolean _inverse;
	private boolean _opaque;
	private int _color;

	public String getName() { return "クロップ"; }

	@Override protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
		int width = frame.getSize().width;
		int height = frame.getSize().height;
		int[] pixels = frame.getPixels();
		// Capping keeps every rectangle inside the pixel array; e.g. width 100 with _left 150
		// gives left 100, so the left strip covers every column.
		int left = Math.min(width, _left);
		int top = Math.min(height, _top);
		int right = Math.min(width, _right);
		int bottom = Math.min(height, _bottom);
		// Forcing alpha to 0xff makes filled pixels fully opaque whatever the high byte of _color
		// holds.
		int color = 0xff000000 | _color;
		if (_inverse) {
			// The inner rectangle spans [left, width-right) by [top, height-bottom); e.g. width
			// 100, left 10, right 20 paints columns 10 to 79, and it paints nothing when left
			// exceeds width-right because the loop bounds cross.
			paint(pixels, width, left, top, width - right, height - bottom, _opaque, color);
		} else {
			// Top and bottom strips take full rows, while the left and right strips cover only
			// rows top to height-bottom, so corners are not painted twice when the margins fit.
			paint(pixels, width, 0, 0, width, top, _opaque, color);
			paint(pixels, width, 0, height - bottom, width, height, _opaque, color);
			paint(pixels, width, 0, top, left, height - bottom, _opaque, color);
			paint(pixels, width, width - right, top, width, height - bottom, _opaque, color);
		}
	}

	private void paint(
			int[] pixels, int frameWidth, int left, int top, int right, int bottom, boolean opaque, int color) {
		// Bounds are half-open and the index is row-major (y*frameWidth+x); an empty or crossed
		// range paints nothing.
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * frameWidth + x;
				if (opaque) {
					pixels[p] = color;
				} else {
					// Clearing only the alpha byte makes the pixel fully transparent while its RGB
					// stays for later filters.
					pixels[p] &= 0xffffff;
				}
			}
		}
	}

	@Override public JComponent createFilterEditorComponent() {
		JComponent trackBox = super.createFilterEditorComponent();
		Box box = Box.createVerticalBox();
		box.add(trackBox);
		box.add(Box.createRigidArea(new Dimension(0, 5)));
		box.add(createCropSizeBox());
		// The gap before the invert row is 5 on macOS and 7 elsewhere.
		box.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 5 : 7)));
		box.add(createInverseBox());
		box.add(Box.createRigidArea(new Dimension(0, 5)));
		box.add(createColorParamBox());
		return box;
	}

	private JComponent createCropSizeBox() {
		JSpinner topSpinner = new JSpinner(new SpinnerNumberModel(_top, 0, Integer.MAX_VALUE, 1));
		JSpinner leftSpinner = new JSpinner(new SpinnerNumberModel(_left, 0, Integer.MAX_VALUE, 1));
		JSpinner bottomSpinner = new JSpinner(new SpinnerNumberModel(_bottom, 0, Integer.MAX_VALUE, 1));
		JSpinner rightSpinner = new JSpinner(new SpinnerNumberModel(_right, 0, Integer.MAX_VALUE, 1));
		for (JSpinner spinner : Arrays.asList(topSpinner, leftSpinner, bottomSpinner, rightSpinner)) {
			spinner.setMaximumSize(new Dimension(75, 24));
			spinner.setPreferredSize(new Dimension(75, 24));
		}
		Box hbox1 = Box.createHorizontalBox();
		hbox1.add(new JLabel("上:"));
		hbox1.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox1.add(topSpinner);
		hbox1.add(Box.createRigidArea(new Dimension(10, 0)));
		hbox1.add(new JLabel("左:"));
		hbox1.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox1.add(leftSpinner);
		hbox1.add(Box.createHorizontalGlue());
		Box hbox2 = Box.createHorizontalBox();
		hbox2.add(new JLabel("下:"));
		hbox2.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox2.add(bottomSpinner);
		hbox2.add(Box.createRigidArea(new Dimension(10, 0)));
		hbox2.add(new JLabel("右:"));
		hbox2.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox2.add(rightSpinner);
		hbox2.add(Box.createHorizontalGlue());
		Box vbox = Box.createVerticalBox();
		vbox.add(hbox1);
		vbox.add(hbox2);
		// Comparing with the field first stops a change event that repeats the stored value from
		// marking the filter dirty or starting a reprocess; the other three spinner listeners work
		// the same way.
		topSpinner.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				int value = (Integer)topSpinner.getValue();
				if (value != _top) {
					_top = value;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		leftSpinner.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				int value = (Integer)leftSpinner.getValue();
				if (value != _left) {
					_left = value;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		bottomSpinner.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				int value = (Integer)bottomSpinner.getValue();
				if (value != _bottom) {
					_bottom = value;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		rightSpinner.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				int value = (Integer)rightSpinner.getValue();
				if (value != _right) {
					_right = value;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		return vbox;
	}

	private JComponent createInverseBox() {
		JCheckBox inverseCheckBox = new JCheckBox("反転", _inverse);
		Box hbox = Box.createHorizontalBox();
		hbox.add(inverseCheckBox);
		hbox.add(Box.createHorizontalGlue());
		inverseCheckBox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				boolean inverse = e.getStateChange() == ItemEvent.SELECTED;
				if (inverse != _inverse) {
					_inverse = inverse;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		return hbox;
	}

	private JComponent createColorParamBox() {
		JCheckBox opaqueCheckBox = new JCheckBox("塗りつぶす", _opaque);
		final AbstractColorParamBox colorParamBox = new AbstractColorParamBox("クロップ") {
			@Override protected int getColor() { return _color; }
			@Override protected void setColor(int color) {
				_color = color;
				_dirty = true;
				paramsChanged();
			}
		};
		// The color picker is enabled only while filling is on, matching the opaque state at
		// creation; the checkbox listener keeps it in step afterwards.
		colorParamBox.setEnabled(_opaque);
		if (Nukimas.MACOSX) colorParamBox.setAlignmentY(0.45f);
		Box hbox = Box.createHorizontalBox();
		hbox.add(opaqueCheckBox);
		hbox.add(Box.createRigidArea(new Dimension(5, 0)));
		hbox.add(colorParamBox);
		hbox.add(Box.createHorizontalGlue());
		opaqueCheckBox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				boolean opaque = e.getStateChange() == ItemEvent.SELECTED;
				if (opaque != _opaque) {
					_opaque = opaque;
					_dirty = true;
					colorParamBox.setEnabled(_opaque);
					paramsChanged();
				}
			}
		});
		return hbox;
	}
}
