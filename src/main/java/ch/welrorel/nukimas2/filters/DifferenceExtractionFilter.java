/*
 * Compares two tracks pixel by pixel and makes pixels of the second frame fully transparent where
 * their CIELAB color is close to the first frame's, leaving only what differs. doFilter works in
 * place on the second frame and does nothing when a frame is missing or the sizes differ. The
 * editor shows the integer slider value, 0 to 1000, as a spinner value in tenths. Only the slider
 * listener writes _threshold, sets _dirty and calls paramsChanged.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.CIELAB;
import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractMultiSourceFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.JFractionalSpinner;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DifferenceExtractionFilter extends AbstractMultiSourceFilter {
	private static final long serialVersionUID = -8169507849428148997L;
	private static final Logger _logger = Logger.getLogger(DifferenceExtractionFilter.class.getName());

	/**
	 * Holds the value in slider units; volatile, so a filter pass on another thread sees the
	 * latest value the listener wrote.
	 */
	private volatile int _threshold;

	public DifferenceExtractionFilter() {
		super(2);
	}

	public String getName() { return "差分抽出"; }

	@Override protected void doFilter(Frame[] frames, FrameSet frameSet) throws FilterException {
		if (frames[0] == null || frames[1] == null) return;
		if (!frames[0].getSize().equals(frames[1].getSize())) {
			_logger.log(Level.WARNING, "フレームサイズが一致しません。");
			return;
		}
		int[] pixels0 = frames[0].getPixels();
		int[] pixels1 = frames[1].getPixels();
		// The squared Lab distance is compared with 1e12 times the slider value; at 0 no pixel is
		// below it, so only transparency in the second frame clears pixels.
		double threshold = 1e12 * _threshold;
		int[] lab0 = new int[3];
		int[] lab1 = new int[3];
		for (int p = 0; p < pixels0.length; p++) {
			int a0 = (pixels0[p] >> 24) & 0xff;
			int a1 = (pixels1[p] >> 24) & 0xff;
			// Transparent pixels in the second frame are zeroed outright; where only the first
			// frame is transparent, the pixel is left unchanged.
			if (a1 == 0) {
				pixels1[p] = 0;
				continue;
			}
			if (a0 == 0 || a1 == 0) continue;
			CIELAB.sRGBToLab_fast(pixels0[p], lab0);
			CIELAB.sRGBToLab_fast(pixels1[p], lab1);
			double dl = lab1[0] - lab0[0];
			double da = lab1[1] - lab0[1];
			double db = lab1[2] - lab0[2];
			double square = dl * dl + da * da + db * db;
			if (square < threshold) pixels1[p] = 0;
		}
	}

	@Override public JComponent createFilterEditorComponent() {
		Box vbox = createSourceTrackComboBoxes("基準トラック:", "抽出トラック:");
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));
		final JLabel thresholdLabel = new JLabel("閾値:");
		final JSpinner thresholdSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(_threshold / 10d, 0d, 100d, 1d));
		final JSlider thresholdSlider = new JSlider(0, 1000, _threshold);
		Box thresholdBox = UIUtils.createSpinnerSliderBox(thresholdLabel, thresholdSpinner, thresholdSlider);
		UIUtils.adjustLabelWidth(thresholdLabel);
		UIUtils.setSpinnerSize(75, 24, thresholdSpinner);
		UIUtils.setSliderWidth(100, thresholdSlider);
		vbox.add(thresholdBox);
		thresholdSpinner.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				double d = (Double)thresholdSpinner.getValue();
				// Snaps a typed value to the slider's tenths, e.g. 12.34 becomes slider 123 and
				// spinner 12.3; setting a value equal to the current one fires no further change,
				// so the two listeners stop echoing each other.
				thresholdSlider.setValue((int)Math.round(d * 10));
				thresholdSpinner.setValue(thresholdSlider.getValue() / 10d);
			}
		});
		thresholdSlider.addChangeListener(new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				int value = thresholdSlider.getValue();
				if (value != _threshold) {
					_threshold = value;
					_dirty = true;
					thresholdSpinner.setValue(value / 10d);
					paramsChanged();
				}
			}
		});
		updateSourceTrackComboBoxes();
		return vbox;
	}
}
