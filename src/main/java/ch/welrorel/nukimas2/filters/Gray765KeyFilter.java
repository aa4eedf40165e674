/*
 * Cuts out the pixels of a frame whose color lies close to a chosen key color, leaving an ARGB
 * mask whose alpha is cleared where the key color shows through. doFilter converts every pixel to
 * CIELAB and builds the first mask and a clip rectangle in calcLabAndMask. It then blurs a copy of
 * that mask and uses selectBackgroundPixel to make opaque again the pixels whose color the blur
 * changed strongly. shrinkEdge and smoothEdge then optionally trim and soften the outline before
 * the mask replaces the frame's pixels. The editor's Swing controls write the integer parameter
 * fields, set _dirty and call paramsChanged. In debug mode, doFilter adds two extra frames, and
 * validateTrackInfo announces them as tracks under the same two ids.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.CIELAB;
import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.ConcurrentFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.TrackInfo;
import ch.welrorel.nukimas2.view.CollapsibleView;
import ch.welrorel.nukimas2.view.JFractionalSpinner;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Gray765KeyFilter extends SingleSource765KeyFilter implements ConcurrentFilter {
	private static final long serialVersionUID = -2668774873630545456L;

	/**
	 * Random per instance; validateTrackInfo names the debug tracks with these ids and doFilter
	 * tags the matching frames with them, so the two must agree.
	 */
	private final UUID _gaussianTrackId = UUID.randomUUID();
	private final UUID _bgDiffTrackId = UUID.randomUUID();

	/**
	 * Squared Lab distance scaled by 1/10^12, in 0..1000; the editor shows it divided by 10, so
	 * slider 50 appears as 5.0.
	 */
	private int _colorDiffThreshold = 0;
	/**
	 * Inverted in the editor, where slider value = 1000 - threshold; at 1000 (slider 0) doFilter
	 * skips selectBackgroundPixel entirely.
	 */
	private int _bgDiffThreshold = 1000;
	/**
	 * Pixels whose bgDiff falls below this are trimmed from the edge; 0 disables shrinkEdge.
	 */
	private int _edgeShrink = 0;
	private boolean _edgeSmoothing;

	/**
	 * Blur radius given for a 720-line frame; doFilter scales it by height / 720.
	 */
	private int _gaussRange = 30;
	private int _gaussBlend = 286;
	private int _bgDiffConstant = 1000;
	/**
	 * True averages over the 4 side neighbours and false over all 8, each plus the pixel itself.
	 */
	private boolean _bgDiffSum4;
	/**
	 * Adds two grayscale/blur tracks to the output; toggling it changes the track list, not only
	 * the pixels.
	 */
	private boolean _debugMode;

	
	public String getName() {
		return "765comm@ndキー [グレー]";
	}

	
	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		// The debug tracks are appended only when the target track is present, and their names are
		// derived from that track's name.
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
		if (_debugMode) {
			int index = outputTrackInfo.getIdList().indexOf(_targetTrackId);
			if (index != -1) {
				String baseTrackName = outputTrackInfo.getNameList().get(index);
				outputTrackInfo = outputTrackInfo.append(_gaussianTrackId, String.format("# %s - 765グレー/ガウス補正", baseTrackName));
				outputTrackInfo = outputTrackInfo.append(_bgDiffTrackId, String.format("# %s - 765グレー/ガウス補正後の色差", baseTrackName));
			}
		}
		return outputTrackInfo;
	}


	@Override
	protected void targetTrackChanged() {
		// Debug track names depend on the target track's name, so the track list must be rebuilt
		// when the target changes.
		paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
	}


	@Override
	protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
		// The superclass step runs first; its pixels are what the rest of this method reads
		// through frame.getPixels().
		super.doFilter(frame, frameSet);

		final int[] pixels = frame.getPixels();
		final int width = frame.getSize().width;
		final int height = frame.getSize().height;
		final int keyColor = getKeyColor();
		// The key color is converted once so that calcLabAndMask does not redo it for every pixel.
		final int[] keyLab = new int[3];
		CIELAB.sRGBToLab_fast(keyColor, keyLab);

		// CIELAB変換結果のバッファを割り当て
		int[] lab_L = ArrayPool.get(pixels.length);
		int[] lab_a = ArrayPool.get(pixels.length);
		int[] lab_b = ArrayPool.get(pixels.length);

		// マスク用バッファを割り当て
		int[] mask = ArrayPool.get(pixels.length);
		
		// 切り抜き領域
		Rectangle clipRect = new Rectangle();

		// カラーキーとの色距離を計算し、キー色と近い領域を打ち抜いたマスクと、CIELABへ変換した画像を生成
		calcLabAndMask(pixels, width, height, keyLab, _colorDiffThreshold, lab_L, lab_a, lab_b, mask, clipRect);

		// マスク画像の複製に対し、ガウス補正を行う
		int[] gaussianPixels = ArrayPool.get(pixels.length);
		// The blur works on a copy because mask is still needed unchanged as the pre-blur
		// reference and is the buffer finally handed to the frame.
		System.arraycopy(mask, 0, gaussianPixels, 0, gaussianPixels.length);
		// Range scaling example: _gaussRange 30 at height 1080 gives 30 * 1080 / 720 = 45, and at
		// height 720 it stays 30.
		gaussianBlur(gaussianPixels, width, height, clipRect, keyColor, _gaussRange * height / 720, _gaussBlend);

		int[] bgDiff = ArrayPool.get(pixels.length);
		// A threshold of 1000 is the slider's off position, so bgDiff is left unwritten in that
		// case.
		if (_bgDiffThreshold < 1000) {
			// ガウス補正後の画像と補正前の画像の色差を求め、色差の大きい領域をマスク上で不透明化する
			selectBackgroundPixel(gaussianPixels, width, clipRect, _bgDiffThreshold, _bgDiffConstant, _bgDiffSum4, lab_L, lab_a, lab_b, mask, bgDiff);
		}

		if (_edgeShrink > 0) {
			// マスク画像の輪郭を縮小する
			shrinkEdge(mask, gaussianPixels, bgDiff, width, height, clipRect, _edgeShrink);
		}

		if (_edgeSmoothing) {
			// マスク画像の輪郭をぼかす
			smoothEdge(mask, width, height, clipRect);
		}

		// mask becomes the frame's pixel buffer, which is why it is never returned to ArrayPool
		// here.
		frame.setPixels(mask);
		
		if (_debugMode) {
			// 確認用にガウス補正後の画像と、その色差をグレースケールにしたトラックを追加
			for (int p = 0; p < gaussianPixels.length; p++) {
				// Only pixels that are opaque after the blur got a bgDiff value in
				// selectBackgroundPixel, so only those are turned into gray.
				if ((gaussianPixels[p] & 0xff000000) == 0xff000000) {
					// Maps 0..1000 to 0..255 and clamps above that; for example bgDiff 500 gives
					// 500 * 255 / 1000 = 127, and 1500 gives 255.
					int tmp = Math.min(bgDiff[p] * 0xff / 1000, 0xff);
					bgDiff[p] = (0xff << 24) | (tmp << 16) | (tmp << 8) | tmp;
				}
			}
			// These buffers now belong to the new frames, so in this branch they are not put back
			// in the pool.
			frameSet.getFrames().add(new Frame(_gaussianTrackId, frame.getSize(), gaussianPixels));
			frameSet.getFrames().add(new Frame(_bgDiffTrackId, frame.getSize(), bgDiff));
		} else {
			ArrayPool.put(gaussianPixels);
			ArrayPool.put(bgDiff);
		}

		// The Lab buffers are scratch data for this call only and are returned whatever the mode.
		ArrayPool.put(lab_L);
		ArrayPool.put(lab_a);
		ArrayPool.put(lab_b);
	}


	/**
	 * Fills lab_L, lab_a and lab_b for every pixel, writes each pixel into mask with its alpha
	 * kept or cleared, and sets clipRect to the bounding box of pixels clearly away from the key
	 * color.
	 */
	static void calcLabAndMask(final int[] pixels, final int width, final int height, final int[] keyLab,
			final int colorDiffThreshold, int[] lab_L, int[] lab_a, int[] lab_b, int[] mask, Rectangle clipRect) {
		int clipLeft = Integer.MAX_VALUE, clipTop = Integer.MAX_VALUE;
		int clipRight = Integer.MIN_VALUE, clipBottom = Integer.MIN_VALUE;
		// The clip box uses the smaller of 5 and the user threshold; with threshold 0, any pixel
		// at nonzero distance from the key widens the box.
		final int clipThreshold = Math.min(5, colorDiffThreshold);

		// 差分の二乗を1/10^12して判定する
		int[] lab = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				CIELAB.sRGBToLab_fast(pixels[p], lab);
				lab_L[p] = lab[0];
				lab_a[p] = lab[1];
				lab_b[p] = lab[2];
				double dl, da, db;
				dl = keyLab[0] - lab[0];
				da = keyLab[1] - lab[1];
				db = keyLab[2] - lab[2];
				double square = dl * dl + da * da + db * db;
				// Example: a squared distance of 3E12 gives diff 3.0, which stays transparent at
				// threshold 3 and stays opaque at threshold 2.
				double diff = square / 1E12;
				if (diff > colorDiffThreshold)
					mask[p] = pixels[p];
				else
					mask[p] = pixels[p] & 0xffffff;
				if (diff > clipThreshold) {
					// キー色から離れた画素を含む範囲を切り抜き領域とする
					clipLeft = Math.min(clipLeft, x);
					clipTop = Math.min(clipTop, y);
					clipRight = Math.max(clipRight, x);
					clipBottom = Math.max(clipBottom, y);
				}
			}
		}
		// No pixel exceeded clipThreshold, so an empty rectangle makes the later passes, which
		// loop only inside clipRect, do nothing.
		if (clipLeft == Integer.MAX_VALUE) {
			clipRect.setBounds(0, 0, 0, 0);
		} else {
			clipRect.setBounds(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
		}
	}


	/**
	 * ガウス補正後の画像と補正前の画像の色差から、背景でない画素を選んでマスクを不透明化する。
	 * <ol>
	 * <li>ガウス補正後に不透明な各画素について、補正前の色とのCIELAB色差を求める。</li>
	 * <li>その画素と隣接画素の色差の平均が閾値を超えたら、マスクの画素を不透明にする。</li>
	 * </ol>
	 * 色差は、CIELAB色の２乗距離の平方根を1/100万して100倍した値を利用する。
	 *
	 * @param gaussianPixels ガウス補正済みRGB画像 (input)
	 * @param width 幅
	 * @param clipRect 切り抜き範囲
	 * @param bgDiffThreshold 色差の平均と比較する閾値
	 * @param bgDiffConstant ガウス補正後に不透明でない隣接画素に対して用いる色差
	 * @param bgDiffSum4 判定の範囲を上下左右４ピクセルにするかどうか、trueなら４ピクセルで、falseなら８ピクセルで
	 * @param lab_L 補正前の画像のL値 (input)
	 * @param lab_a 補正前の画像のa値 (input)
	 * @param lab_b 補正前の画像のb値 (input)
	 * @param mask マスク画像 (input/result: 対象画素を不透明化)
	 * @param bgDiff ガウス補正後の画素と補正前の画素の色差 (result)
	 */
	static void selectBackgroundPixel(
			final int[] gaussianPixels, final int width, final Rectangle clipRect,
			final int bgDiffThreshold, final int bgDiffConstant, final boolean bgDiffSum4,
			final int[] lab_L, final int[] lab_a, final int[] lab_b, int[] mask, int[] bgDiff) {
		// Both passes stay inside clipRect, so pixels outside it keep their mask value and bgDiff
		// entry unchanged.
		final int left = clipRect.x;
		final int top = clipRect.y;
		final int right = clipRect.x + clipRect.width;
		final int bottom = clipRect.y + clipRect.height;

		// まずガウス補正後の不透明な画素について、補正前の色との色差を取る
		int[] lab = new int[3];
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * width + x;
				if ((gaussianPixels[p] & 0xff000000) == 0xff000000) {
					CIELAB.sRGBToLab_fast(gaussianPixels[p], lab);
					double dl, da, db;
					dl = lab_L[p] - lab[0];
					da = lab_a[p] - lab[1];
					db = lab_b[p] - lab[2];
					double square = dl * dl + da * da + db * db;
					double diff = Math.sqrt(square);
					// Example: square = 1E12 gives sqrt 1E6, and 1E6 / 1E6 * 100 = 100.
					bgDiff[p] = (int)(diff / 1000000.0 * 100.0);	
				}
			}
		}

		// 続いて隣接画素の色差の平均から、マスクを不透明化する画素を選ぶ
		final int[] adjoiningIndices = new int[9];
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * width + x;
				if ((gaussianPixels[p] & 0xff000000) == 0xff000000) {
					// 周囲の画素（４または８ピクセル）と原点を走査対象にする
					adjoiningIndices[0] = !bgDiffSum4 && y > top && x > left ? p - width - 1 : -1;
					adjoiningIndices[1] = y > top ? p - width : -1;
					adjoiningIndices[2] = !bgDiffSum4 && y > top && x < right - 1 ? p - width + 1 : -1;
					adjoiningIndices[3] = x > left ? p - 1 : -1;
					adjoiningIndices[4] = p;		// 原点
					adjoiningIndices[5] = x < right - 1 ? p + 1 : -1;
					adjoiningIndices[6] = !bgDiffSum4 && y < bottom - 1 && x > left ? p + width - 1 : -1;
					adjoiningIndices[7] = y < bottom - 1 ? p + width : -1;
					adjoiningIndices[8] = !bgDiffSum4 && y < bottom - 1 && x < right - 1 ? p + width + 1 : -1;
					// 色差を合計する（不透明でない画素はbgDiffConstantを用いる）
					int diffSum = 0;
					// n counts only the pixels used, so edge pixels are averaged over fewer
					// entries; the origin is always included, so n is at least 1.
					int n = 0;
					for (int pp : adjoiningIndices) {
						if (pp != -1) {
							if ((gaussianPixels[pp] & 0xff000000) == 0xff000000)
								diffSum += bgDiff[pp];
							else
								diffSum += bgDiffConstant;
							n++;
						}
					}
					// Integer average example in 4-pixel mode: origin 200, two opaque neighbours
					// at 100 and two non-opaque at constant 1000 give 2400 / 5 = 480, which
					// exceeds a threshold of 400.
					if (diffSum / n > bgDiffThreshold) {
						// 色差の平均が閾値を超えた画素を不透明化する
						mask[p] |= 0xff000000;
					}
				}
			}
		}
	}


	/**
	 * マスク画像の透明な画素に隣接する不透明な画素のうち、
	 * 補正前の画素の色と補正後の画素の色が近いものを、アルファを0にして透明化する。
	 *
	 * @param pixels 画素バッファ (input: マスク画素 /
	 *               result: 縮小した輪郭の画素を透明化)
	 * @param gaussianPixels ガウス補正後の画像 (input)
	 * @param bgDiff 補正ピクセルの元画像との色差 (input)
	 * @param width 幅
	 * @param height 高さ
	 * @param clipRect 切り抜き範囲
	 * @param edgeShrink エッジの縮小閾値
	 */
	static void shrinkEdge(
			int[] pixels, final int[] gaussianPixels, int[] bgDiff, int width, int height, Rectangle clipRect, int edgeShrink) {
		final int left = clipRect.x;
		final int top = clipRect.y;
		final int right = clipRect.x + clipRect.width;
		final int bottom = clipRect.y + clipRect.height;

		// Holds the left, up, right and down neighbours; unlike selectBackgroundPixel these are
		// bounded by the full image, not by clipRect.
		final int[] adjoiningIndices = new int[4];

		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * width + x;
				if ((pixels[p] & 0xff000000) != 0xff000000) {		// 透明のときにスキャンを行う
					// 透明化した画素が走査済みの位置にある場合に、そこから検査し直す
					// Integer.MIN_VALUE means no rewind; 0 and -1 are rewind targets.
					int xRewind = Integer.MIN_VALUE, yRewind = Integer.MIN_VALUE;
					// Only opaque neighbours that were also opaque after the blur and whose bgDiff
					// is below edgeShrink are cleared, so each newly transparent pixel can in turn
					// expose its own neighbours.
					adjoiningIndices[0] = x > 0 ? p - 1 : -1;
					adjoiningIndices[1] = y > 0 ? p - width : -1;
					adjoiningIndices[2] = x < width - 1 ? p + 1 : -1;
					adjoiningIndices[3] = y < height - 1 ? p + width : -1;
					for (int pp : adjoiningIndices) {
						if (pp != -1 && (pixels[pp] & 0xff000000) == 0xff000000 &&
								(gaussianPixels[pp] & 0xff000000) == 0xff000000 && bgDiff[pp] < edgeShrink) {
							// 透明化する
							pixels[pp] &= 0xffffff;
							// A cleared left or upper neighbour lies behind the scan, so the loop
							// steps back; the loop's x++ then lands on the left pixel (x - 2 + 1)
							// or on the pixel straight above.
							if (pp == p - 1) {		// 左なら
								xRewind = x - 2;	// 左隣の画素から検査し直し
							} else if (pp == p - width) {
								// Right and lower neighbours need no rewind because the forward
								// scan still reaches them.
								xRewind = x - 1;	// 真上なら真上の画素から検査し直し
								yRewind = y - 1;
							}
						}
					}
					// A vertical rewind takes priority because it already lies before any
					// horizontal one in scan order.
					if (yRewind != Integer.MIN_VALUE) {
						x = xRewind;
						y = yRewind;				// 縦が変化しているのでx,yを再代入して検査し直し
					} else if (xRewind != Integer.MIN_VALUE) {
						x = xRewind;				// 横に変化しているのでxを再代入して検査し直し
					} 
				}
			}
		}
	}


	@Override
	public Box createFilterEditorComponent() {
		// The superclass box holding the track choice stays at the top of this editor.
		JComponent trackBox = super.createFilterEditorComponent();
		Box vbox = Box.createVerticalBox();
		vbox.add(trackBox);
		
		// キーカラー選択
		JLabel keyColorLabel = new JLabel("キーカラー:");
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));
		vbox.add(createKeyColorBox(keyColorLabel));
		
		// プリプロセス
		JLabel colorDiffLabel = new JLabel("類似性:");
		// Spinner and slider show the same value, with the spinner one tenth of the slider; the
		// slider listeners are the only ones that write _colorDiffThreshold, _bgDiffThreshold,
		// _edgeShrink and _gaussBlend.
		JSpinner colorDiffSpinner = new JFractionalSpinner(new SpinnerNumberModel(_colorDiffThreshold / 10.0, 0.0, 100.0, 1.0));
		JSlider colorDiffSlider = new JSlider(0, 1000, _colorDiffThreshold);
		Box colorDiffBox = UIUtils.createSpinnerSliderBox(colorDiffLabel, colorDiffSpinner, colorDiffSlider);

		// ガウス補正
		JLabel bgDiffLabel = new JLabel("類似性補正:");
		// Shows 100 - threshold/10, so a threshold of 1000 displays as 0.0, matching slider value
		// 0.
		JSpinner bgDiffSpinner = new JFractionalSpinner(new SpinnerNumberModel(100.0 - _bgDiffThreshold / 10.0, 0.0, 100.0, 1.0));
		JSlider bgDiffSlider = new JSlider(0, 1000, 1000 - _bgDiffThreshold);
		Box bgDiffBox = UIUtils.createSpinnerSliderBox(bgDiffLabel, bgDiffSpinner, bgDiffSlider);

		JLabel edgeShrinkLabel = new JLabel("エッジ補正:");
		JSpinner edgeShrinkSpinner = new JFractionalSpinner(new SpinnerNumberModel(_edgeShrink / 10.0, 0.0, 100.0, 1.0));
		JSlider edgeShrinkSlider = new JSlider(0, 1000, _edgeShrink);
		Box edgeShrinkBox = UIUtils.createSpinnerSliderBox(edgeShrinkLabel, edgeShrinkSpinner, edgeShrinkSlider);

		UIUtils.adjustLabelWidth(keyColorLabel, colorDiffLabel, bgDiffLabel, edgeShrinkLabel);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] {colorDiffSpinner, bgDiffSpinner, edgeShrinkSpinner});
		UIUtils.setSliderWidth(100, colorDiffSlider, bgDiffSlider, edgeShrinkSlider);
		
		JCheckBox edgeSmoothingCheckBox = new JCheckBox("エッジをぼかす", _edgeSmoothing);
		Box edgeSmoothingBox = UIUtils.createCheckBoxBox(edgeSmoothingCheckBox);


		// デバッグ機能
		JLabel gaussRangeLabel = new JLabel("ガウス補正範囲:");
		JSpinner gaussRangeSpinner = new JSpinner(new SpinnerNumberModel(_gaussRange, 0, 100, 1));
		JSlider gaussRangeSlider = new JSlider(0, 100, _gaussRange);
		Box gaussRangeBox = UIUtils.createSpinnerSliderBox(gaussRangeLabel, gaussRangeSpinner, gaussRangeSlider);
		
		JLabel gaussBlendLabel = new JLabel("ガウス補正強度:");
		JSpinner gaussBlendSpinner = new JFractionalSpinner(new SpinnerNumberModel(_gaussBlend / 10.0, 0.0, 100.0, 1.0));
		JSlider gaussBlendSlider = new JSlider(0, 1000, _gaussBlend);
		Box gaussBlendBox = UIUtils.createSpinnerSliderBox(gaussBlendLabel, gaussBlendSpinner, gaussBlendSlider);

		JLabel bgDiffConstLabel = new JLabel("背景識別定数:");
		JSpinner bgDiffConstSpinner = new JSpinner(new SpinnerNumberModel(_bgDiffConstant, 0, 10000, 1));
		JSlider bgDiffConstSlider = new JSlider(0, 10000, _bgDiffConstant);
		Box bgDiffConstBox = UIUtils.createSpinnerSliderBox(bgDiffConstLabel, bgDiffConstSpinner, bgDiffConstSlider);

		JLabel bgDiffSum48Label = new JLabel("背景識別範囲:");
		JComboBox bgDiffSum48Combo = new JComboBox<String>(new String[] {"4ピクセル", "8ピクセル"});
		Box bgDiffSum48Box = UIUtils.createComboBoxBox(bgDiffSum48Label, bgDiffSum48Combo);
		// The index follows the option order, with 0 for 4 pixels and 1 for 8 pixels, and is read
		// back the same way in the combo listener.
		bgDiffSum48Combo.setSelectedIndex(_bgDiffSum4 ? 0 : 1);

		UIUtils.adjustLabelWidth(gaussRangeLabel, gaussBlendLabel, bgDiffConstLabel, bgDiffSum48Label);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] {gaussRangeSpinner, gaussBlendSpinner, bgDiffConstSpinner});
		UIUtils.setSliderWidth(100, gaussRangeSlider, gaussBlendSlider, bgDiffConstSlider);

		JCheckBox debugModeCheckBox = new JCheckBox("内部データのトラックを生成", _debugMode);
		Box debugModeBox = UIUtils.createCheckBoxBox(debugModeCheckBox);

		Box debugConfigBox = Box.createVerticalBox();
		debugConfigBox.add(gaussRangeBox);
		debugConfigBox.add(gaussBlendBox);
		debugConfigBox.add(bgDiffConstBox);
		debugConfigBox.add(Box.createRigidArea(new Dimension(0, 3)));
		debugConfigBox.add(bgDiffSum48Box);
		debugConfigBox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 4 : 2)));
		debugConfigBox.add(debugModeBox);
		
		vbox.add(colorDiffBox);
		vbox.add(bgDiffBox);
		vbox.add(edgeShrinkBox);
		vbox.add(Box.createRigidArea(new Dimension(0, 2)));
		vbox.add(edgeSmoothingBox);
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 8 : 5)));
		// The blur range, blend, background constant, neighbourhood size and debug-track switch
		// sit in this collapsible section.
		vbox.add(new CollapsibleView("デバッグ用", debugConfigBox));

		// イベントリスナ
		colorDiffSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The spinner only moves the slider; the field is updated in the slider listener,
				// which avoids doing the update twice.
				double d = (Double)colorDiffSpinner.getValue();
				colorDiffSlider.setValue((int)Math.round(d * 10));
				// スライダーの刻みに丸めた値をスピナーに戻す
				colorDiffSpinner.setValue(colorDiffSlider.getValue() / 10.0);
			}
		});
		colorDiffSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = colorDiffSlider.getValue();
				// The comparison stops the loop in which the spinner and slider set each other's
				// value and stops repeated paramsChanged calls.
				if (value != _colorDiffThreshold) {
					_colorDiffThreshold = value;
					_dirty = true;
					colorDiffSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		bgDiffSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				double d = (Double)bgDiffSpinner.getValue();
				bgDiffSlider.setValue((int)Math.round(d * 10));
				// スライダーの刻みに丸めた値をスピナーに戻す
				bgDiffSpinner.setValue(bgDiffSlider.getValue() / 10.0);
			}
		});
		bgDiffSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = bgDiffSlider.getValue();
				// The same value check as the other sliders, applied after undoing the inversion:
				// slider 300 means threshold 700.
				if (value != 1000 - _bgDiffThreshold) {
					_bgDiffThreshold = 1000 - value;
					_dirty = true;
					// The spinner shows the slider value, not the threshold, so slider 300
					// displays as 30.0.
					bgDiffSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		edgeShrinkSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				double d = (Double)edgeShrinkSpinner.getValue();
				edgeShrinkSlider.setValue((int)Math.round(d * 10));
				// スライダーの刻みに丸めた値をスピナーに戻す
				edgeShrinkSpinner.setValue(edgeShrinkSlider.getValue() / 10.0);
			}
		});
		edgeShrinkSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = edgeShrinkSlider.getValue();
				if (value != _edgeShrink) {
					_edgeShrink = value;
					_dirty = true;
					edgeShrinkSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		edgeSmoothingCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _edgeSmoothing) {
					_edgeSmoothing = mode;
					_dirty = true;
					paramsChanged();
				}
			}
		});

		gaussRangeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// For these integer parameters the spinner owns the field, and the slider listener
				// only forwards its value to the spinner.
				int value = (Integer)gaussRangeSpinner.getValue();
				if (value != _gaussRange) {
					_gaussRange = value;
					_dirty = true;
					gaussRangeSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		gaussRangeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = gaussRangeSlider.getValue();
				// Setting the spinner sends the change on to its listener, which writes the field
				// only when the value differs.
				gaussRangeSpinner.setValue(value);
			}
		});

		gaussBlendSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				double d = (Double)gaussBlendSpinner.getValue();
				gaussBlendSlider.setValue((int)Math.round(d * 10));
				// スライダーの刻みに丸めた値をスピナーに戻す
				gaussBlendSpinner.setValue(gaussBlendSlider.getValue() / 10.0);
			}
		});
		gaussBlendSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = gaussBlendSlider.getValue();
				if (value != _gaussBlend) {
					_gaussBlend = value;
					_dirty = true;
					gaussBlendSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});

		bgDiffConstSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = (Integer)bgDiffConstSpinner.getValue();
				if (value != _bgDiffConstant) {
					_bgDiffConstant = value;
					_dirty = true;
					bgDiffConstSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		bgDiffConstSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = bgDiffConstSlider.getValue();
				bgDiffConstSpinner.setValue(value);
			}
		});
		bgDiffSum48Combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A combo box fires a DESELECTED event for the old item as well, so only the
				// SELECTED event is acted on.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					boolean sum4 = bgDiffSum48Combo.getSelectedIndex() == 0;
					if (sum4 != _bgDiffSum4) {
						_bgDiffSum4 = sum4;
						_dirty = true;
						paramsChanged();
					}
				}
			}
		});
		debugModeCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _debugMode) {
					_debugMode = mode;
					_dirty = true;
					// This uses the same VALIDATE_TRACK_INFO call as targetTrackChanged, since debug
					// mode changes the track list built in validateTrackInfo.
					paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
				}
			}
		});
		
		// All listeners capture the controls and write this filter's fields directly, so the
		// returned box is tied to this instance.
		return vbox;
	}

}
