/*
 * Keys out the background from two equal-size frames whose backgrounds were given different
 * colors, writing the result into one frame's alpha channel. doFilter first serves any pending
 * background-color detection. calcAlpha then classifies each source's background as Red, Green,
 * Blue or Gray and dispatches to calcAlphaForRGB or calcAlphaForGray, which set alpha from
 * per-pixel channel differences and record kept pixels in a mask and a bounding box. correctAlpha
 * blurs that mask and adds it to alpha inside the box. The editor component's spinners, sliders
 * and color boxes write the volatile settings and per-source colors these passes read, and its
 * detect buttons raise one-shot flags that the next doFilter consumes.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.CIELAB;
import ch.welrorel.nukimas2.HSB;
import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractMultiSourceFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.ConcurrentFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.view.AbstractColorParamBox;
import ch.welrorel.nukimas2.view.CollapsibleView;
import ch.welrorel.nukimas2.view.JFractionalSpinner;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 765comm@ndキーフィルタ(マルチソース)
 */
public class MultiSource765KeyFilter extends AbstractMultiSourceFilter
		implements ConcurrentFilter
{
	private static final long serialVersionUID = 7936143827455089041L;
	private static final Logger _logger = Logger.getLogger(
			MultiSource765KeyFilter.class.getName());

	/**
	 * Coarse class of a background color. For Red, Green and Blue it picks which packed RGB
	 * channel (shift 16, 8 or 0) calcAlpha compares, while Gray sends that source down the
	 * calcAlphaForGray path.
	 */
	private enum BgColorType {
		Red, Green, Blue, Gray;

		/**
		 * Works on the integer HSB scale that HSB.RGBtoHSB_fast returns. Saturation below 670000
		 * counts as Gray before hue is checked. Otherwise a hue within 600000 of 2400000 is Blue,
		 * a hue within 600000 of 1200000 is Green, and every other hue falls through to Red.
		 */
		public static BgColorType fromColorValue(int color) {
			int r = (color >> 16) & 0xff;
			int g = (color >> 8) & 0xff;
			int b = color & 0xff;
			int[] hsb = new int[3];
			HSB.RGBtoHSB_fast(r, g, b, hsb);
			if (hsb[1] < 670000) {
				return Gray;
			}
			if (Math.abs(hsb[0] - 2400000) <= 600000)
			{
				return Blue;
			}
			if (Math.abs(hsb[0] - 1200000) <= 600000) {
				return Green;
			}
			return Red;
		}
	}

	/**
	 * Background color per source as packed 0xRRGGBB; index 0 belongs to frames[0] and index 1 to
	 * frames[1]. It is assigned only in the color box's setColor, which also refreshes
	 * _bgColorType.
	 */
	private final int[] _bgColor = new int[2];
	/**
	 * Both sources start as Gray, and with both Gray calcAlpha has no branch that keys anything,
	 * so a color must be set or detected first.
	 */
	private final BgColorType[] _bgColorType = new BgColorType[] {
			BgColorType.Gray, BgColorType.Gray
	};
	/**
	 * Volatile because the Swing listeners write these settings while doFilter reads them. Each is
	 * an integer 0 to 100 from its spinner, except _spillBlend, which is held in tenths.
	 */
	private volatile int _threshold;
	private volatile int _blend;
	/**
	 * Blur range measured for a 720-line frame; correctAlpha scales it by the actual frame height.
	 */
	private volatile int _spillRange = 30;
	private volatile int _spillBlend = 0; /* 0.0 to 100.0, fractional 1 digit */
	private volatile int _lmCoefficient = 0; /* 0 to 100 */
	private volatile int _rndThreshold = 0; /* 0 to 100 */
	/**
	 * One-shot requests raised by the detect buttons and cleared inside detectBgColor. Being
	 * transient, they are rebuilt in readObject rather than restored.
	 */
	private transient boolean[] _detectBgColor = new boolean[2];
	private transient AbstractColorParamBox[] _bgColorParamBoxes =
			new AbstractColorParamBox[2];

	/**
	 * The 2 passed up matches the two-element per-source arrays, which are indexed by 0 and 1
	 * throughout this class.
	 */
	public MultiSource765KeyFilter() {
		super(2);
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Default deserialization leaves transient fields null, because field initializers of a
		// Serializable class do not run then. Without recreating both arrays here, doFilter and
		// createBgColorBox would throw NullPointerException.
		_detectBgColor = new boolean[2];
		_bgColorParamBoxes = new AbstractColorParamBox[2];
	}

	@Override
	public String getName() {
		return "765comm@ndキー [マルチソース]";
	}


	/**
	 * Detection runs before the null and size checks, so a pending request is served even when
	 * only one source has a frame. Keying needs both frames at the same size. Alpha then goes into
	 * pixels0, or into pixels1 when source 1's background is Gray.
	 */
	@Override
	protected void doFilter(Frame[] frames, FrameSet frameSet)
			throws FilterException
	{
		if (_detectBgColor[0] && frames[0] != null) {
			detectBgColor(frames[0], 0);
		}
		if (_detectBgColor[1] && frames[1] != null) {
			detectBgColor(frames[1], 1);
		}
		if (frames[0] == null || frames[1] == null) {
			return;
		}
		// Pixel indexes are shared between the two arrays, so differing sizes would misalign them;
		// in that case the frames are left untouched and a warning is logged.
		if (!frames[0].getSize().equals(frames[1].getSize())) {
			_logger.log(Level.WARNING, "フレームサイズが一致しません。");
			return;
		}
		int[] pixels0 = frames[0].getPixels();
		int[] pixels1 = frames[1].getPixels();
		int width = frames[0].getSize().width;
		int height = frames[0].getSize().height;
		// Pooled scratch mask, returned to the pool at the end; the calcAlphaFor* methods fill it
		// before correctAlpha reads it.
		int[] spillPixels = ArrayPool.get(pixels0.length);
		Rectangle clipRect = new Rectangle();

		calcAlpha(pixels0, pixels1, width, height, spillPixels, clipRect);

		// 色にじみ補正
		if (_spillBlend > 0) {
			// Passes the same array that calcAlpha wrote alpha into: the case where source 1 is
			// Gray swaps the arrays, so that result lives in pixels1.
			correctAlpha(
					(_bgColorType[1] == BgColorType.Gray) ? pixels1 : pixels0,
					width, height, spillPixels, clipRect);
		}
		ArrayPool.put(spillPixels);
	}

	/**
	 * For the RGB path the third shift is the channel neither background uses; for example, source
	 * 0 Blue (0) with source 1 Red (16) gives 8. When source 0 is Gray, source 1's channel is
	 * compared and pixels0 receives alpha. When source 1 is Gray the arrays are passed swapped, so
	 * pixels1 receives it.
	 */
	private void calcAlpha(int[] pixels0, int[] pixels1,
			int width, int height, int[] spillPixels, Rectangle clipRect)
	{
		boolean gray = (_bgColorType[0] == BgColorType.Gray);
		// The value 32 remains only when source 0 is Gray, and in that case no call below passes
		// shift0.
		int shift0 = 32;
		switch (_bgColorType[0]) {
		case Red:
			shift0 = 16;
			break;
		case Green:
			shift0 = 8;
			break;
		case Blue:
			shift0 = 0;
			break;
		default:
			break;
		}
		switch (_bgColorType[1]) {
		case Red:
			if (gray) {
				calcAlphaForGray(16, 8, 0,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			} else {
				calcAlphaForRGB(shift0,
						16, (shift0 == 0) ? 8 : 0,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			}
			break;
		case Green:
			if (gray) {
				calcAlphaForGray(8, 0, 16,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			} else {
				calcAlphaForRGB(shift0,
						8, (shift0 == 0) ? 16 : 0,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			}
			break;
		case Blue:
			if (gray) {
				calcAlphaForGray(0, 16, 8,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			} else {
				calcAlphaForRGB(shift0,
						0, (shift0 == 8) ? 16 : 8,
						pixels0, pixels1, width, height, spillPixels, clipRect);
			}
			break;
		case Gray:
			if (!gray) {
				calcAlphaForGray(shift0,
						(shift0 == 0) ? 8 : ((shift0 == 8) ? 16 : 0),
						(shift0 == 0) ? 16 : ((shift0 == 8) ? 0 : 8),
						pixels1, pixels0, width, height, spillPixels, clipRect);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * d is nonzero only when pixels0 is brighter in its own background channel and pixels1 is
	 * brighter in its own, and it takes the larger of the two gaps. With _threshold 20 and _blend
	 * 50, threshold is 204 and blend is 102. A d of 204 or more clears alpha. A d from 102 to 203
	 * masks alpha to 255-d (150 gives 105). A lower d leaves alpha as it was.
	 */
	private void calcAlphaForRGB(int shift0, int shift1, int shift2,
			int[] pixels0, int[] pixels1, int width, int height,
			int[] spillPixels, Rectangle clipRect)
	{
		// 背景差分アルファ計算
		int clipLeft = Integer.MAX_VALUE;
		int clipTop = Integer.MAX_VALUE;
		int clipRight = Integer.MIN_VALUE;
		int clipBottom = Integer.MIN_VALUE;
		// Every pixel starts with blue 255, the only byte correctAlpha reads. Kept pixels are
		// zeroed below, so after blurring, high values remain only near pixels that were not kept.
		Arrays.fill(spillPixels, 0xff0000ff);
		int threshold = ((100 - _threshold) * 255) / 100;
		int blend = (threshold * (100 - _blend) / 100);
		// With _rndThreshold 0 this is 100. A pixel whose unused-channel difference exceeds it is
		// neither given partial alpha nor marked kept, and it does not enlarge the clip box.
		int rndThreshold = 100 - _rndThreshold;
		int[] lab0 = new int[3];
		int[] lab1 = new int[3];
		int[] lab2 = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				int d0 = ((pixels0[p] >> shift0) & 0xff) -
						((pixels1[p] >> shift0) & 0xff);
				int d1 = ((pixels0[p] >> shift1) & 0xff) -
						((pixels1[p] >> shift1) & 0xff);
				int d2 = ((pixels0[p] >> shift2) & 0xff) -
						((pixels1[p] >> shift2) & 0xff);
				int d = (d0 > 0 && d1 < 0) ? Math.max(d0, -d1) : 0;
				if (d >= threshold) {
					pixels0[p] &= 0x00ffffff;
				} else if (Math.abs(d2) <= rndThreshold) {
					if (d >= blend) {
						pixels0[p] &= ((255 - d) << 24) | 0x00ffffff;
					}
					if (d > 0) {
						// 輝度補正
						int composedPixel = composePixel(
								_bgColorType[0], pixels0[p], pixels1[p]);
						// Lightness comes from the brighter of the two sources, while a and b come
						// from composedPixel, so the rebuilt color's hue follows that mix rather
						// than pixels0 alone.
						CIELAB.sRGBToLab_fast(pixels0[p], lab0);
						CIELAB.sRGBToLab_fast(pixels1[p], lab1);
						CIELAB.sRGBToLab_fast(composedPixel, lab2);
						int lm = Math.max(lab0[0], lab1[0]);
						// Above blend, lightness is raised in proportion to how far d passed
						// blend: _lmCoefficient 50, d 150 and blend 102 scale lm by 1 + 0.5*48/150
						// = 1.16. The compound assignment truncates the result back to int.
						if (d >= blend) {
							lm *= (1.0 + _lmCoefficient / 100.0 * (d - blend) / d);
						}
						int lmCorrected =
								CIELAB.sRGBFromLab_fast(lm, lab2[1], lab2[2]);
						// Keeps the alpha set above and replaces only the RGB bytes.
						pixels0[p] = (pixels0[p] & 0xff000000) | lmCorrected;
					}
					spillPixels[p] = 0;
					clipLeft = Math.min(clipLeft, x);
					clipTop = Math.min(clipTop, y);
					clipRight = Math.max(clipRight, x);
					clipBottom = Math.max(clipBottom, y);
				}
			}
		}
		// With no kept pixel the extremes keep their start values, so an empty rectangle is stored
		// and correctAlpha's loop runs zero times.
		if (clipLeft == Integer.MAX_VALUE) {
			clipRect.setBounds(0, 0, 0, 0);
		} else {
			clipRect.setBounds(clipLeft, clipTop,
					clipRight - clipLeft + 1, clipBottom - clipTop + 1);
		}
	}

	/**
	 * Only the shift0 channel is compared, and d is how much brighter pixels1 is than pixels0
	 * there. So pixels1 must be the frame with the colored background, and pixels0 the Gray one
	 * whose alpha is written. Threshold and blend use the same formulas as the RGB path. There is
	 * no third-channel test and no lightness correction, so every pixel below threshold counts as
	 * kept.
	 */
	private void calcAlphaForGray(int shift0, int shift1, int shift2,
			int[] pixels0, int[] pixels1, int width, int height,
			int[] spillPixels, Rectangle clipRect)
	{
		// 背景差分アルファ計算
		int clipLeft = Integer.MAX_VALUE;
		int clipTop = Integer.MAX_VALUE;
		int clipRight = Integer.MIN_VALUE;
		int clipBottom = Integer.MIN_VALUE;
		Arrays.fill(spillPixels, 0xff0000ff);
		int threshold = ((100 - _threshold) * 255) / 100;
		int blend = (threshold * (100 - _blend) / 100);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				int d0 = ((pixels1[p] >> shift0) & 0xff) -
						((pixels0[p] >> shift0) & 0xff);
				int d = (d0 > 0) ? d0 : 0;
				if (d >= threshold) {
					pixels0[p] &= 0x00ffffff;
				} else {
					if (d >= blend) {
						pixels0[p] &= ((255 - d) << 24) | 0x00ffffff;
					}
					spillPixels[p] = 0;
					clipLeft = Math.min(clipLeft, x);
					clipTop = Math.min(clipTop, y);
					clipRight = Math.max(clipRight, x);
					clipBottom = Math.max(clipBottom, y);
				}
			}
		}
		if (clipLeft == Integer.MAX_VALUE) {
			clipRect.setBounds(0, 0, 0, 0);
		} else {
			clipRect.setBounds(clipLeft, clipTop,
					clipRight - clipLeft + 1, clipBottom - clipTop + 1);
		}
	}

	/**
	 * Returns pixel0 with the channel of source 0's background taken from pixel1 instead, and with
	 * alpha cleared. For Green it yields pixel0's red and blue with pixel1's green; Gray takes
	 * nothing from pixel1.
	 */
	private int composePixel(
			BgColorType bgColorType0, int pixel0, int pixel1)
	{
		switch (bgColorType0) {
		case Red:
			return (pixel0 & 0x0000ffff) | (pixel1 & 0x00ff0000);
		case Green:
			return (pixel0 & 0x00ff00ff) | (pixel1 & 0x0000ff00);
		case Blue:
			return (pixel0 & 0x00ffff00) | (pixel1 & 0x000000ff);
		case Gray:
		default:
			return (pixel0 & 0x00ffffff);
		}
	}

	/**
	 * Blurs the mask over the clip box widened vertically by the scaled range. Then, inside the
	 * unwidened clip box, it adds each blurred blue byte to alpha.
	 */
	private void correctAlpha(int[] pixels, int width, int height,
			int[] spillPixels, Rectangle clipRect)
	{
		// Integer scaling by frame height: a setting of 30 gives 45 at 1080 lines and 20 at 480.
		int spillRange = ((_spillRange * height) / 720); // calc for 720p
		// The widened band is clamped to the frame's rows so the blur rectangle stays inside it;
		// horizontally the rectangle keeps the clip box's extent.
		int top = Math.max(0, clipRect.y - spillRange);
		int bottom = Math.min(height,
				clipRect.y + clipRect.height + spillRange);
		Rectangle rect = new Rectangle(clipRect.x, top,
				clipRect.width, bottom - top);
		SingleSource765KeyFilter.gaussianBlur(spillPixels, width, height, rect,
				0, spillRange, _spillBlend);
		int left = clipRect.x;
		top = clipRect.y;
		int right = clipRect.x + clipRect.width;
		bottom = clipRect.y + clipRect.height;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * width + x;
				// Only the low byte of the mask is read, matching the 0xff0000ff fill. Alpha 105
				// plus 60 gives 165, while 200 plus 100 is capped at 255.
				int spillVal = spillPixels[p] & 0xff;
				if (spillVal != 0) {
					int pval = pixels[p];
					int a = (pval >> 24) & 0xff;
					final int aa = Math.min(255, a + spillVal);
					pixels[p] = (aa << 24) | (pixels[p] & 0x00ffffff);
				}
			}
		}
	}

	/**
	 * Averages a square patch near the top-left corner, with both x and y bounds scaled by frame
	 * width. At 1280 wide it samples 50..69 (400 pixels); at 1920 it samples 75..104 (900). The
	 * flag is cleared first, so one button press causes one sample.
	 */
	private void detectBgColor(Frame frame, final int i) {
		_detectBgColor[i] = false;
		int[] pixels = frame.getPixels();
		Dimension frameSize = frame.getSize();
		int r = 0, g = 0, b = 0;
		int topLeft = (50 * frameSize.width / 1280);
		int btmRight = (70 * frameSize.width / 1280);
		for (int y = topLeft; y < btmRight; y++) {
			for (int x = topLeft; x < btmRight; x++) {
				int p = y * frameSize.width + x;
				r += (pixels[p] & 0xff0000) >> 16;
				g += (pixels[p] & 0x00ff00) >> 8;
				b += (pixels[p] & 0x0000ff);
			}
		}
		// sq is the patch's pixel count, so the integer division gives a truncated per-channel
		// average.
		int sq = (btmRight - topLeft) * (btmRight - topLeft);
		final int newBgColor = (((r / sq) & 0xff) << 16) |
				(((g / sq) & 0xff) << 8) | ((b / sq) & 0xff);
		// The averaged color is handed to the color box on the Swing event thread, because the box
		// is a Swing component.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_bgColorParamBoxes[i].setValue(newBgColor);
			}
		});
	}

	@Override
	public JComponent createFilterEditorComponent() {
		Box vbox = createSourceTrackComboBoxes();
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX? 1: 5)));
		JLabel bgColor1Label = new JLabel("背景色1:");
		JLabel bgColor2Label = new JLabel("背景色2:");
		createBgColorBox(vbox, bgColor1Label, 0);
		createBgColorBox(vbox, bgColor2Label, 1);
		JLabel thresholdLabel = new JLabel("閾値:");
		final JSpinner thresholdSpinner = new JSpinner(
				new SpinnerNumberModel(_threshold, 0, 100, 1));
		final JSlider thresholdSlider = new JSlider(0, 100, _threshold);
		Box thresholdBox = UIUtils.createSpinnerSliderBox(
				thresholdLabel, thresholdSpinner, thresholdSlider);
		JLabel blendLabel = new JLabel("ブレンド:");
		final JSpinner blendSpinner = new JSpinner(
				new SpinnerNumberModel(_blend, 0, 100, 1));
		final JSlider blendSlider = new JSlider(0, 100, _blend);
		Box blendBox = UIUtils.createSpinnerSliderBox(
				blendLabel, blendSpinner, blendSlider);
		JLabel spillBlendLabel = new JLabel("ブレンド補正:");
		final JSpinner spillBlendSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(_spillBlend / 10.0, 0.0, 100.0, 1.0));
		final JSlider spillBlendSlider = new JSlider(0, 1000, _spillBlend);
		Box spillBlendBox = UIUtils.createSpinnerSliderBox(
				spillBlendLabel, spillBlendSpinner, spillBlendSlider);
		JLabel lmCoefficientLabel = new JLabel("輝度補正:");
		final JSpinner lmCoefficientSpinner = new JSpinner(
				new SpinnerNumberModel(_lmCoefficient, 0, 100, 1));
		final JSlider lmCoefficientSlider = new JSlider(0, 100, _lmCoefficient);
		Box lmCoefficientBox = UIUtils.createSpinnerSliderBox(
				lmCoefficientLabel, lmCoefficientSpinner, lmCoefficientSlider);
		UIUtils.adjustLabelWidth(
				bgColor1Label, bgColor2Label,
				thresholdLabel, blendLabel, spillBlendLabel,
				lmCoefficientLabel);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] { thresholdSpinner,
				blendSpinner, spillBlendSpinner, lmCoefficientSpinner });
		UIUtils.setSliderWidth(100, thresholdSlider, blendSlider,
				spillBlendSlider, lmCoefficientSlider);

		JLabel rndThresholdLabel = new JLabel("ランダム要素閾値:");
		final JSpinner rndThresholdSpinner = new JSpinner(
				new SpinnerNumberModel(_rndThreshold, 0, 100, 1));
		final JSlider rndThresholdSlider = new JSlider(0, 100, _rndThreshold);
		Box rndThresholdBox = UIUtils.createSpinnerSliderBox(
				rndThresholdLabel, rndThresholdSpinner, rndThresholdSlider);
		JLabel spillRangeLabel = new JLabel("ブレンド補正範囲:");
		final JSpinner spillRangeSpinner = new JSpinner(
				new SpinnerNumberModel(_spillRange, 0, 100, 1));
		final JSlider spillRangeSlider = new JSlider(0, 100, _spillRange);
		Box spillRangeBox = UIUtils.createSpinnerSliderBox(
				spillRangeLabel, spillRangeSpinner, spillRangeSlider);
		UIUtils.adjustLabelWidth(rndThresholdLabel, spillRangeLabel);
		UIUtils.setSpinnerSize(75, 24,
				new JSpinner[] { rndThresholdSpinner, spillRangeSpinner });
		UIUtils.setSliderWidth(100, rndThresholdSlider, spillRangeSlider);

		Box expertConfigBox = Box.createVerticalBox();
		expertConfigBox.add(rndThresholdBox);
		expertConfigBox.add(spillRangeBox);

		vbox.add(thresholdBox);
		vbox.add(blendBox);
		vbox.add(spillBlendBox);
		vbox.add(lmCoefficientBox);
		vbox.add(Box.createRigidArea(new Dimension(0, 3)));
		// The random-element threshold and spill range controls sit in a collapsible expert
		// section below the main settings.
		vbox.add(new CollapsibleView("詳細設定", expertConfigBox));

		thresholdSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer) thresholdSpinner.getValue();
				if (value != _threshold) {
					_threshold = value;
					_dirty = true;
					thresholdSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		thresholdSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = thresholdSlider.getValue();
				thresholdSpinner.setValue(value);
			}
		});
		blendSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer) blendSpinner.getValue();
				if (value != _blend) {
					_blend = value;
					_dirty = true;
					blendSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		blendSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = blendSlider.getValue();
				blendSpinner.setValue(value);
			}
		});
		spillBlendSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Rounds to tenths through the slider, then writes the snapped value back, so
				// typing 12.34 ends as slider 123 and spinner 12.3.
				double d = (Double) spillBlendSpinner.getValue();
				spillBlendSlider.setValue((int) Math.round(d * 10));
				spillBlendSpinner.setValue(spillBlendSlider.getValue() / 10.0);
			}
		});
		spillBlendSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = spillBlendSlider.getValue();
				if (value != _spillBlend) {
					_spillBlend = value;
					_dirty = true;
					spillBlendSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		lmCoefficientSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer) lmCoefficientSpinner.getValue();
				if (value != _lmCoefficient) {
					_lmCoefficient = value;
					_dirty = true;
					lmCoefficientSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		lmCoefficientSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = lmCoefficientSlider.getValue();
				lmCoefficientSpinner.setValue(value);
			}
		});
		rndThresholdSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer) rndThresholdSpinner.getValue();
				if (value != _rndThreshold) {
					_rndThreshold = value;
					_dirty = true;
					rndThresholdSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		rndThresholdSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = rndThresholdSlider.getValue();
				rndThresholdSpinner.setValue(value);
			}
		});
		spillRangeSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer) spillRangeSpinner.getValue();
				if (value != _spillRange) {
					_spillRange = value;
					_dirty = true;
					spillRangeSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		spillRangeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = spillRangeSlider.getValue();
				spillRangeSpinner.setValue(value);
			}
		});

		updateSourceTrackComboBoxes();
		return vbox;
	}

	/**
	 * setColor stores the color, reclassifies it into _bgColorType[i] so the next calcAlpha takes
	 * the matching channel path, and marks the filter dirty. The detect button only raises
	 * _detectBgColor[i]. Sampling happens in the next doFilter call that has a frame for that
	 * source.
	 */
	protected void createBgColorBox(Container parent, JLabel label,
			final int i)
	{
		// The box is stored so detectBgColor can push a sampled color into it. This method must
		// have run for index i before any detection, or the slot is still null.
		_bgColorParamBoxes[i] = new AbstractColorParamBox(
				String.format("背景色%d", i + 1)) {
			@Override protected int getColor() {
				return _bgColor[i];
			}
			@Override protected void setColor(int color) {
				_bgColor[i] = color;
				_bgColorType[i] = BgColorType.fromColorValue(color);
				_dirty = true;
				paramsChanged();
			}
		};
		JButton bgColorDetectButton = new JButton("検出");
		bgColorDetectButton.setToolTipText(
				"現在のフレームから背景色を検出します");
		if (Nukimas.MACOSX) {
			bgColorDetectButton.setAlignmentY(0.58f);
		}

		Box bgColorBox = Box.createHorizontalBox();
		bgColorBox.add(label);
		bgColorBox.add(Box.createRigidArea(new Dimension(5, 0)));
		bgColorBox.add(_bgColorParamBoxes[i]);
		bgColorBox.add(Box.createRigidArea(new Dimension(5, 0)));
		bgColorBox.add(bgColorDetectButton);
		bgColorBox.add(Box.createHorizontalGlue());
		bgColorDetectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_detectBgColor[i] = true;
				paramsChanged();
			}
		});

		parent.add(bgColorBox);
	}

}
