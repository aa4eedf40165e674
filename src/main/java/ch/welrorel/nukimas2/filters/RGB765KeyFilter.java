/*
 * Chroma-keys an RGB frame in up to three passes that must run in order. doHSBKeying makes pixels
 * whose HSB values lie near the key color transparent, builds a spill mask, and records the padded
 * bounding rectangle of the pixels it kept. When spill strength is above zero, bleachSpill scales
 * the mask's blur to the frame height and subtracts it from visible pixels. doHSBKeying2 then uses
 * wider, summed thresholds to desaturate opaque near-key pixels inside that rectangle and give
 * them partial alpha. Settings are volatile fields that the editor's Swing listeners write and
 * each doFilter call reads; in debug mode the mask is output as an extra track, which
 * validateTrackInfo declares.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.CIELAB;
import ch.welrorel.nukimas2.HSB;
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
import java.util.Arrays;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * キーフィルター(RGB用)
 */
public class RGB765KeyFilter extends SingleSource765KeyFilter implements ConcurrentFilter {
	private static final long serialVersionUID = -4587946804769681888L;
	

	//・スピルトラックのID
	//・デバッグモードかつターゲットトラックが存在する場合のみトラックとして追加される
	private final UUID _spillTrackId = UUID.randomUUID();

	//・色相による色差の閾値
	private volatile int _hueThreshold = 0;
	//・色相・彩度・明度による色差の閾値を個別に設定する場合はtrue
	private volatile boolean _hsbSeparately;
	//・彩度の閾値
	private volatile int _saturationThreshold = 0;
	//・明度の閾値
	private volatile int _brightnessThreshold = 0;
	//・スピル除去の範囲(高さ720を基準としたブラー半径)
	private volatile int _spillRange = 30;
	//・スピル除去の強さ(0.1刻み、0で無効)
	private volatile int _spillBlend = 0;
	//・色相による色差の閾値(ブレンド用)
	private volatile int _hue2Threshold = 0;
	//・色相・彩度・明度による色差の閾値(ブレンド用)を個別に設定する場合はtrue
	private volatile boolean _hsb2Separately;
	//・彩度の閾値(ブレンド用)
	private volatile int _saturation2Threshold = 0;
	//・明度の閾値(ブレンド用)
	private volatile int _brightness2Threshold = 0;
	//・trueの場合はスピル除去用の内部データをトラックとして出力する
	private volatile boolean _debugMode; 
	

	/**
	 * フィルタ名
	 */
	public String getName() {
		return "765comm@ndキー [RGB]";
	}
	

	/**
	 * 出力トラック情報を作成
	 * @param trackInfo	入力トラック情報
	 * @return	デバッグモード時はスピルトラックを追加したトラック情報
	 */
	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		// The base track list comes from the superclass; the spill track is only ever appended
		// after it, so existing track positions stay unchanged.
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
		
		//デバッグモードの場合はターゲットトラック名を元にスピルトラックを追加
		//・ターゲットトラックが存在しない場合は-1となる
		if (_debugMode) {
			// The spill track is declared only when the target track is present in the output
			// list.
			final int index = outputTrackInfo.getIdList().indexOf(_targetTrackId);
			if (index != -1) {
			
				final String baseTrackName = outputTrackInfo.getNameList().get(index);
				// The spill track's name is taken from the current target track, so a target
				// change has to revalidate the track info for the name to follow.
				outputTrackInfo = outputTrackInfo.append(_spillTrackId, String.format("# %s - 765RGB/スピル除去", baseTrackName));
			}
		}
		
		return outputTrackInfo;
	}
	

	/**
	 * ターゲットトラック変更のフック
	 */
	@Override
	protected void targetTrackChanged() {
		// This uses VALIDATE_TRACK_INFO like the debug toggle, since both change the track list built
		// by validateTrackInfo, and the spill track name comes from the target track.
		paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
	}
	

	/**
	 * Allocates the output and spill arrays, runs the first keying pass, optionally removes spill,
	 * then runs the blend pass on the same output array. The first pass must come first, because
	 * it fills both spillPixels and clipRect, which the later passes read.
	 */
	@Override
	protected void doFilter(final Frame frame, final FrameSet frameSet) throws FilterException {
		super.doFilter(frame, frameSet);

		final int[] pixels = frame.getPixels();
		final int width = frame.getSize().width;
		final int height = frame.getSize().height;

		// Both arrays come from the pool; result becomes the frame's pixels, while spillPixels is
		// either handed to a debug frame or returned to the pool below.
		final int[] result = ArrayPool.get(pixels.length);
		final int[] spillPixels = ArrayPool.get(pixels.length);
		
		//キー抜きされなかった画素を囲むクリッピング矩形
		final Rectangle clipRect = new Rectangle();
		
		// doHSBKeying writes dst and spillPixels at every index y*width+x, so leftover pooled
		// contents do not reach the output.
		doHSBKeying(pixels, width, height, result, spillPixels, clipRect);
		// A spill strength of 0 skips blurring and subtraction entirely.
		if (_spillBlend > 0) {
			bleachSpill(result, width, height, spillPixels, clipRect);
		}
		// Runs after spill removal, so its HSB test sees the spill-reduced colors, and pixels that
		// bleachSpill made fully opaque become candidates.
		doHSBKeying2(result, width, height, clipRect); 

		frame.setPixels(result);

		//デバッグモードの場合はスピル用の画素をフレームとしてFrameSetに積む
		if (_debugMode) {
			// In debug mode the spill array is owned by the new frame, so it must not also be put
			// back into the pool.
			frameSet.getFrames().add(new Frame(_spillTrackId, frame.getSize(), spillPixels));
		} else {
			ArrayPool.put(spillPixels);
		}
	}


	/**
	 * HSBによるキーイング
	 */
	private void doHSBKeying(
		final int[] src,
		final int width,
		final int height,
		final int[] dst,
		final int[] spillPixels,
		final Rectangle clipRect
	) {
		//キー色を取得
		//・Alphaは255に固定
		final int keyColor = 0xff000000 | getKeyColor();

		//キー色のHSB値を取得
		final int[] keyHSB = new int[3];
		// The key color is converted once per call. Its hue is compared in units where 3600000 is
		// 360°. The hue threshold below works out to threshold*6000, so the UI range 0–100 spans 0
		// to 60°; for example, 10 gives 60000, i.e. 6°.
		HSB.RGBtoHSB_fast((keyColor & 0xff0000) >> 16, (keyColor & 0xff00) >> 8, keyColor & 0xff, keyHSB);

        //・色相の閾値算出、色相は0～3600000が0～360°に対応
        final int hueTh = (_hueThreshold * 10000/10) * 6;
        // Saturation and brightness thresholds are scaled by 10000. Because every test below uses
        // a strict less-than, a threshold of 0 never matches, and no pixel is keyed.
        final int satTh = _saturationThreshold * 10000;
        final int briTh = _brightnessThreshold * 10000;
        
        //キー抜きされなかった画素の最小値・最大値の探索 先ずXY最小を最大値、最大を最小値に
        int left = Integer.MAX_VALUE;
        // The bounds start inverted; if no pixel is kept, left stays at MAX_VALUE, and that is
        // tested after the loop.
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

		final int[] hsb = new int[3];
        // Every pixel starts as the opaque key color in the spill mask; kept pixels are cleared to
        // 0 in the loop, so the mask holds the key color exactly where keying happened.
        Arrays.fill(spillPixels, keyColor);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				final int pval = src[p];
				int r = (pval & 0xff0000) >> 16;
				int g = (pval & 0xff00) >> 8;
				int b = pval & 0xff;
				
				HSB.RGBtoHSB_fast(r, g, b, hsb);
				
				// Wraps the hue difference around the circle. For example, key 3500000 (350°)
				// against pixel 100000 (10°) gives 3400000, then min(3400000, 200000) = 200000,
				// i.e. 20°.
				int dh = Math.abs(hsb[0] - keyHSB[0]);
				//・色相差は360°で折り返す
				dh = Math.min(dh, Math.abs(dh - 3600000));
				
				// A pixel is keyed only when all three differences are within their thresholds; it
				// keeps its RGB but gets alpha 0.
				if (dh < hueTh && Math.abs(keyHSB[1] - hsb[1]) < satTh && Math.abs(keyHSB[2] - hsb[2]) < briTh) {
					//キー色に近い画素はAlphaを0にして透明にする
					dst[p] = pval & 0x00ffffff;
				} else {
					//それ以外はそのままコピー
					dst[p] = pval;
					//・スピル用配列の該当画素は0にする
					spillPixels[p] = 0;
					// Only kept pixels extend the bounding box, so the box encloses what remains
					// visible.
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x);
					bottom = Math.max(bottom, y);
				}
			}
		}
		
		//境界を少し拡大させるPadding値
		final int PADDING = 5;
		
		//境界を取れなかった場合 クリッピングレクタングルはゼロ値とする
		if (left == Integer.MAX_VALUE) {
			// An empty rectangle makes the blend pass loop over nothing.
			clipRect.setBounds(0, 0, 0, 0);
		} else {
			//境界部分をパディング
			left = Math.max(left - PADDING, 0);
			// Padding is clamped to the image. For example, kept pixels at x 10–20 and y 3–8 in a
			// 100x50 frame give left 5, top 0, right 25 and bottom 13.
			top = Math.max(top - PADDING, 0);
			right = Math.min(right + PADDING, width - 1);
			bottom = Math.min(bottom + PADDING, height - 1);
			// right and bottom are inclusive here, hence the +1; the blend pass treats x+width and
			// y+height as exclusive ends.
			clipRect.setBounds(left, top, right - left + 1, bottom - top + 1);
		}
	}
	

	/**
	 * HSBによるキーイング(ブレンド用追加)
	 * @param pixels
	 * @param width
	 * @param height
	 * @param clipRect
	 */
	private void doHSBKeying2(
		final int[] pixels,
		final int width,
		final int height,
		final Rectangle clipRect
	) {
		//キー色を取得
		//・Alphaは255に固定
		final int keyColor = 0xff000000 | getKeyColor();

		//キー色のHSB値を取得
		final int[] keyHSB = new int[3];
		HSB.RGBtoHSB_fast((keyColor & 0xff0000) >> 16, (keyColor & 0xff00) >> 8, keyColor & 0xff, keyHSB);

		//第1フィルターと第2フィルターの値を足したものを閾値とする
        //・色相の閾値算出、色相は0～3600000が0～360°に対応
        final int hueTh = ((_hueThreshold + _hue2Threshold) * 10000/10) * 6;
        // The blend window is the first-pass threshold plus the blend threshold, so it is never
        // narrower than the first pass. For example, hue 10 plus blend 5 gives 15*6000 = 90000,
        // i.e. 9°.
        final int satTh = (_saturationThreshold + _saturation2Threshold) * 10000;
        final int briTh = (_brightnessThreshold + _brightness2Threshold) * 10000;

		final int left = clipRect.x;
		final int top = clipRect.y;
		final int right = clipRect.x + clipRect.width;
		// Exclusive ends: the loops below stop before right and bottom.
		final int bottom = clipRect.y + clipRect.height;

		final int[] hsb = new int[3];
		final int[] lab1 = new int[3];
		final int[] lab2 = new int[3];
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = y * width + x;
				// Only fully opaque pixels are processed; keyed pixels have alpha 0 and are
				// skipped, as are kept pixels whose source alpha was below 255, unless bleachSpill
				// made them opaque.
				final int pval = pixels[p];
				//Alphaが255の時に処理
				if ((pval & 0xff000000) == 0xff000000) {
					int r = (pval & 0xff0000) >> 16;
					int g = (pval & 0xff00) >> 8;
					int b = pval & 0xff;
				
					HSB.RGBtoHSB_fast(r, g, b, hsb);
				
					int dh = Math.abs(hsb[0] - keyHSB[0]);
					//・色相差は360°で折り返す
					dh = Math.min(dh, Math.abs(dh - 3600000));
				
					if (dh < hueTh && Math.abs(keyHSB[1] - hsb[1]) < satTh && Math.abs(keyHSB[2] - hsb[2]) < briTh) {
						//最大成分を最小値に置き換えて脱色
						final int max = Math.max(Math.max(r, g), b);
						final int min = Math.min(Math.min(r, g), b);
						// Only the first channel equal to the maximum, checked in r, g, b order,
						// is lowered to the minimum. For example, (40, 200, 60) becomes (40, 40,
						// 60).
						if (r == max) {
							r = min;
						} else if (g == max) {
							g = min;
						} else if (b == max) {
							b = min;
						}
						// Lightness comes from the original pixel and the a* and b* channels from
						// the desaturated one, so brightness is kept while the key tint is
						// removed.
						CIELAB.sRGBToLab_fast(pval, lab1);
						// The new alpha is 255 minus the channel spread; for (40, 200, 60) that is
						// 255 - 160 = 95, so strongly tinted pixels become more transparent.
						CIELAB.sRGBToLab_fast(r << 16 | g << 8 | b, lab2);
						//・Alpha: 255から最大成分と最小成分の差を引いた値
						//・色: L*は元の画素、a*b*は脱色後の画素から取る
						pixels[p] = (0xff - max + min) << 24 | CIELAB.sRGBFromLab_fast(lab1[0], lab2[1], lab2[2]);

					}
				}
			}
		}
	}

	
	/**
	 * スピルを除去
	 */
	private void bleachSpill(
		final int[] pixels,
		final int width,
		final int height,
		final int[] spillPixels,
		final Rectangle clipRect
	) {
		//スピル除去範囲を高さ720基準でガウスブラー半径に換算
		int spillRange = (_spillRange * height) / 720;

		//ガウスブラー
		final int top = Math.max(0, clipRect.y - spillRange);
		// The blur radius is scaled from a 720-pixel reference height using integer division; for
		// example, a range of 30 gives 45 at height 1080 and 20 at height 480. The band is widened
		// vertically by that radius and clamped to the frame.
		final int bottom = Math.min(height, clipRect.y + clipRect.height + spillRange);
		// Only the vertical extent is widened; the horizontal span is taken directly from
		// clipRect.
		final Rectangle rect = new Rectangle(
			clipRect.x,
			top,
			clipRect.width,
			bottom - top
		);
		// The loop below reads spillPixels again after this call, with the radius and the spill
		// strength passed in.
		gaussianBlur(spillPixels, width, height, rect, 0, spillRange, _spillBlend);

		//CIELAB
		final int[] lab1 = new int[3];
		final int[] lab2 = new int[3];
		
		// Walks the whole frame rather than the clip band, so every visible pixel is checked
		// against the mask.
		for (int p = 0; p < spillPixels.length; p++) {
			//Alpha値が0でない時に処理
			if ((pixels[p] & 0xff000000) != 0x00000000) {
				// Pixels keyed in the first pass have alpha 0 and are left untouched.
				final int spillVal = spillPixels[p];
				// A mask value of exactly opaque black leaves the pixel unchanged.
				if (spillVal != 0xff000000) {
					//ブレンドカラー
					final int spillR = (spillVal & 0xff0000) >> 16;
					final int spillG = (spillVal & 0xff00) >> 8;
					final int spillB = spillVal & 0xff;
				
					//描画カラー
					final int pval = pixels[p];
					final int r = (pval & 0xff0000) >> 16;
					final int g = (pval & 0xff00) >> 8;
					final int b = pval & 0xff;
					
					//SUBブレンド
					final int rr = Math.max(0, r - spillR);
					// Per-channel subtraction clamped at 0; for example, pixel (120, 180, 100)
					// minus spill (0, 60, 0) gives (120, 120, 100).
					final int gg = Math.max(0, g - spillG);
					final int bb = Math.max(0, b - spillB);
					//L*は元の画素、a*b*は減算後の画素から取る
					CIELAB.sRGBToLab_fast(pval, lab1);
					// As in the blend pass, lightness is kept from the original pixel and only a*
					// and b* come from the subtracted color.
					CIELAB.sRGBToLab_fast(rr << 16 | gg << 8 | bb, lab2);
					// Alpha is forced to 255, which also makes partly transparent kept pixels
					// opaque before the blend pass runs.
					pixels[p] = 0xff000000 | CIELAB.sRGBFromLab_fast(lab1[0], lab2[1], lab2[2]);
				}
			}
		}
	}
	

	/**
	 * フィルタパラメーターエディター
	 * @return	エディター部品
	 */
	@Override
	public Box createFilterEditorComponent() {
		//・返り値のBoxを用意
		//・superのトラック選択部品を先頭に置く
		final JComponent trackBox = super.createFilterEditorComponent();
		// The superclass's track selector comes first, followed by the main rows, a collapsible
		// expert section and a collapsible debug section.
		final Box vbox = Box.createVerticalBox();
		vbox.add(trackBox);


		//キーカラー
		final JLabel keyColorLabel = new JLabel("キーカラー:");
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));
		vbox.add(createKeyColorBox(keyColorLabel));

		
		//・色相による色差の閾値
		final JLabel hueLabel = new JLabel("類似性:");
		// The spinners and sliders share the 0–100 range of the threshold fields.
		final JSpinner hueSpinner = new JSpinner(new SpinnerNumberModel(_hueThreshold, 0, 100, 1));
		final JSlider hueSlider = new JSlider(0, 100, _hueThreshold);
		final Box hueBox = UIUtils.createSpinnerSliderBox(
			hueLabel,
			hueSpinner,
			hueSlider
		);


		//・単パラメーター型スピル除去
		final JLabel spillBlendLabel = new JLabel("スピル除去:");
		//・スピナーは小数値、スライダーはその10倍の整数値
		final JSpinner spillBlendSpinner = new JFractionalSpinner(new SpinnerNumberModel(_spillBlend / 10.0, 0.0, 100.0, 1.0));
		// The slider holds ten times the spinner value, so slider steps of 1 give 0.1 spinner
		// precision over 0.0–100.0.
		final JSlider spillBlendSlider = new JSlider(0, 1000, _spillBlend);
		final Box spillBlendBox = UIUtils.createSpinnerSliderBox(
			spillBlendLabel,
			spillBlendSpinner,
			spillBlendSlider
		);
			

		//・色相による色差の閾値(ブレンド用)
		final JLabel hue2Label = new JLabel("ブレンド:");
		final JSpinner hue2Spinner = new JSpinner(new SpinnerNumberModel(_hue2Threshold, 0, 100, 1));
		final JSlider hue2Slider = new JSlider(0, 100, _hue2Threshold);
		final Box hue2Box = UIUtils.createSpinnerSliderBox(
			hue2Label,
			hue2Spinner,
			hue2Slider
		);


		// Aligns the main-row labels to a common width.
		UIUtils.adjustLabelWidth(
			keyColorLabel, 
			hueLabel, 
			spillBlendLabel,
			hue2Label
		);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] {
			hueSpinner,
			spillBlendSpinner,
			hue2Spinner
		});
		UIUtils.setSliderWidth(100, hueSlider, spillBlendSlider, hue2Slider);


		//・色相・彩度・明度による色差の閾値を個別に設定する場合はtrue
		final JCheckBox hsbSeparatelyCheckBox = new JCheckBox("類似性の詳細", _hsbSeparately);
		// When this box is unchecked, the saturation and brightness thresholds follow the hue
		// threshold.
		final Box hsbSeparatelyBox = UIUtils.createCheckBoxBox(hsbSeparatelyCheckBox);
		

		//・彩度による色差の閾値
		final JLabel saturationLabel = new JLabel("類似性(彩度):");
		final JSpinner saturationSpinner = new JSpinner(new SpinnerNumberModel(_saturationThreshold, 0, 100, 1));
		final JSlider saturationSlider = new JSlider(0, 100, _saturationThreshold);
		final Box saturationBox = UIUtils.createSpinnerSliderBox(
			saturationLabel,
			saturationSpinner,
			saturationSlider
		);

		
		//・明度による色差の閾値
		final JLabel brightnessLabel = new JLabel("類似性(明度):");
		final JSpinner brightnessSpinner = new JSpinner(new SpinnerNumberModel(_brightnessThreshold, 0, 100, 1));
		final JSlider brightnessSlider = new JSlider(0, 100, _brightnessThreshold);
		final Box brightnessBox = UIUtils.createSpinnerSliderBox(
			brightnessLabel,
			brightnessSpinner,
			brightnessSlider
		);
			
			
		//関連コンポーネント初期化
		saturationLabel.setEnabled(_hsbSeparately);
		// The initial enabled state mirrors the stored mode, matching what the checkbox listener
		// sets on each toggle.
		saturationSpinner.setEnabled(_hsbSeparately);
		saturationSlider.setEnabled(_hsbSeparately);

		brightnessLabel.setEnabled(_hsbSeparately);
		brightnessSpinner.setEnabled(_hsbSeparately);
		brightnessSlider.setEnabled(_hsbSeparately);


		//・色相・彩度・明度による色差の閾値を個別に設定する場合はtrue、ブレンドver
		final JCheckBox hsb2SeparatelyCheckBox = new JCheckBox("ブレンドの詳細", _hsb2Separately);
		final Box hsb2SeparatelyBox = UIUtils.createCheckBoxBox(hsb2SeparatelyCheckBox);
		

		//・彩度による色差の閾値(ブレンド用)
		final JLabel saturation2Label = new JLabel("ブレンド(彩度):");
		final JSpinner saturation2Spinner = new JSpinner(new SpinnerNumberModel(_saturation2Threshold, 0, 100, 1));
		final JSlider saturation2Slider = new JSlider(0, 100, _saturation2Threshold);
		final Box saturation2Box = UIUtils.createSpinnerSliderBox(
			saturation2Label,
			saturation2Spinner,
			saturation2Slider
		);

		
		//・明度による色差の閾値(ブレンド用)
		final JLabel brightness2Label = new JLabel("ブレンド(明度):");
		final JSpinner brightness2Spinner = new JSpinner(new SpinnerNumberModel(_brightness2Threshold, 0, 100, 1));
		final JSlider brightness2Slider = new JSlider(0, 100, _brightness2Threshold);
		final Box brightness2Box = UIUtils.createSpinnerSliderBox(
			brightness2Label,
			brightness2Spinner,
			brightness2Slider
		);
			
			
		//関連コンポーネント初期化
		saturation2Label.setEnabled(_hsb2Separately);
		saturation2Spinner.setEnabled(_hsb2Separately);
		saturation2Slider.setEnabled(_hsb2Separately);

		brightness2Label.setEnabled(_hsb2Separately);
		brightness2Spinner.setEnabled(_hsb2Separately);
		brightness2Slider.setEnabled(_hsb2Separately);


		//・スピル除去範囲
		final JLabel spillRangeLabel = new JLabel("スピル除去範囲:");
		final JSpinner spillRangeSpinner = new JSpinner(new SpinnerNumberModel(_spillRange, 0, 100, 1));
		final JSlider spillRangeSlider = new JSlider(0, 100, _spillRange);
		final Box spillRangeBox = UIUtils.createSpinnerSliderBox(
			spillRangeLabel,
			spillRangeSpinner,
			spillRangeSlider
		);

			
		//詳細設定ボックス
		UIUtils.adjustLabelWidth(
			saturationLabel,
			brightnessLabel,
			saturation2Label,
			brightness2Label,
			spillRangeLabel
		);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] {
			saturationSpinner,
			brightnessSpinner,
			saturation2Spinner,
			brightness2Spinner,
			spillRangeSpinner
		});
		UIUtils.setSliderWidth(100,
			saturationSlider,
			brightnessSlider,
			saturation2Slider,
			brightness2Slider,
			spillRangeSlider
		);
		// Holds the detail thresholds for both passes followed by the spill range, separated by
		// small gaps.
		final Box expertConfigBox = Box.createVerticalBox();
		expertConfigBox.add(hsbSeparatelyBox);
		expertConfigBox.add(saturationBox);
		expertConfigBox.add(brightnessBox);
		//HSB/ブレンド設定間
		expertConfigBox.add(Box.createRigidArea(new Dimension(0, 7)));
		expertConfigBox.add(hsb2SeparatelyBox);
		expertConfigBox.add(saturation2Box);
		expertConfigBox.add(brightness2Box);
		//ブレンド設定, スピル除去設定間
		expertConfigBox.add(Box.createRigidArea(new Dimension(0, 7)));
		expertConfigBox.add(spillRangeBox);
		
		// Toggling this box adds or removes the spill track in the output.
		final JCheckBox debugModeCheckBox = new JCheckBox("内部データのトラックを生成", _debugMode);
		final Box debugModeBox = UIUtils.createCheckBoxBox(debugModeCheckBox);
		
		final Box debugConfigBox = Box.createVerticalBox();
		debugConfigBox.add(debugModeBox);
		
		
		//通常設定項目
		vbox.add(hueBox);
		vbox.add(spillBlendBox);
		vbox.add(hue2Box);
		//詳細設定グループ 上下間
		vbox.add(Box.createRigidArea(new Dimension(0, 3)));
		// The expert settings start inside a collapsible view.
		vbox.add(new CollapsibleView("詳細設定", expertConfigBox));

		//デバッグ設定項目
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 9 : 7)));
		vbox.add(new CollapsibleView("デバッグ用", debugConfigBox));

	
		//・色相による色差の閾値
		hueSpinner.addChangeListener(new ChangeListener() {
			// In common mode the hue value is pushed into the saturation and brightness spinners.
			// Their listeners update the fields but skip paramsChanged, so a single paramsChanged
			// call follows with all three values set.
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)hueSpinner.getValue();
				if (value != _hueThreshold) {
					_hueThreshold = value;
					_dirty = true;
					hueSlider.setValue(value);
					//・共通モードの場合は彩度・明度にも同じ値を設定する
					if (!_hsbSeparately) {
						saturationSpinner.setValue(value);
						brightnessSpinner.setValue(value);
					}
					paramsChanged();
				}
			}
		});

		hueSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				// Sliders only forward to their spinners. The spinner listener's equality check,
				// plus models that fire only on an actual change, ends the spinner–slider echo.
				final int value = hueSlider.getValue();
				hueSpinner.setValue(value);
			}
		});

        hsbSeparatelyCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // The enabled state of the saturation and brightness controls follows the mode
                // each time it changes.
                final boolean mode = e.getStateChange() == ItemEvent.SELECTED;
                
    			if (mode != _hsbSeparately) {
    				_hsbSeparately = mode;
					_dirty = true;
					//・共通モードの場合は彩度・明度のコンポーネントを無効にする
					saturationSpinner.setEnabled(_hsbSeparately);
					saturationSlider.setEnabled(_hsbSeparately);
					saturationLabel.setEnabled(_hsbSeparately);

					brightnessSpinner.setEnabled(_hsbSeparately);
					brightnessSlider.setEnabled(_hsbSeparately);
					brightnessLabel.setEnabled(_hsbSeparately);
					
					//・共通モードの場合は彩度・明度に色相の値を設定する
					if (!_hsbSeparately) {
						// Switching back to common mode overwrites the separate values with the
						// current hue value.
						final int value = (Integer)hueSpinner.getValue();
						saturationSpinner.setValue(value);
						brightnessSpinner.setValue(value);
					 }
					
					paramsChanged();
    			}
            }
        });

        //・彩度による色差の閾値
		saturationSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)saturationSpinner.getValue();
				// The field and slider are updated even while the control is disabled, because
				// common mode drives it programmatically.
				if (value != _saturationThreshold) {
					_saturationThreshold = value;
					_dirty = true;
					saturationSlider.setValue(value);
					// In common mode the hue listener issues the notification instead.
					if (_hsbSeparately) {
						paramsChanged();
					}
				}
			}
		});

        saturationSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = saturationSlider.getValue();
				saturationSpinner.setValue(value);
			}
		});
        

        //・明度による色差の閾値
		brightnessSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)brightnessSpinner.getValue();

				if (value != _brightnessThreshold) {
					_brightnessThreshold = value;
					_dirty = true;
					brightnessSlider.setValue(value);
					if (_hsbSeparately) {
						paramsChanged();
					}
				}
			}
		});

        brightnessSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = brightnessSlider.getValue();
				brightnessSpinner.setValue(value);
			}
		});


		//・スピル除去範囲
		spillRangeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)spillRangeSpinner.getValue();
				
				// The range only affects how the spill is blurred, but a change still triggers
				// paramsChanged.
				if (value != _spillRange) {
					_spillRange = value;
					_dirty = true;
					spillRangeSlider.setValue(value);
					paramsChanged();
				}
			}
		});

        
        spillRangeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = spillRangeSlider.getValue();
				spillRangeSpinner.setValue(value);
			}
		});


		//・単パラメータースピル除去
		//・SpinnerとSliderが値をセットしあって収束させる
		spillBlendSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				// Snaps typed values to 0.1 by routing them through the integer slider; for
				// example, 2.34 becomes slider 23 and then spinner 2.3.
				final double d = (Double)spillBlendSpinner.getValue();
				
				//・スピナーの値を0.1刻みに丸める
				spillBlendSlider.setValue((int)Math.round(d * 10));
				
				spillBlendSpinner.setValue(spillBlendSlider.getValue() / 10.0);
			}
		});

        
        spillBlendSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = spillBlendSlider.getValue();
				// The slider is the only place that writes _spillBlend, whether the change came
				// from the slider or the spinner.
				if (value != _spillBlend) {
					_spillBlend = value;
					_dirty = true;
					spillBlendSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});


		//ブレンド設定
		//・色相による色差の閾値
		hue2Spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)hue2Spinner.getValue();
				// Mirrors the hue listener for the blend thresholds, including propagation to
				// saturation and brightness in common mode.
				if (value != _hue2Threshold) {
					_hue2Threshold = value;
					_dirty = true;
					hue2Slider.setValue(value);
					//・共通モードの場合は彩度・明度にも同じ値を設定する
					if (!_hsb2Separately) {
						saturation2Spinner.setValue(value);
						brightness2Spinner.setValue(value);
					}
					paramsChanged();
				}
			}
		});

		hue2Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = hue2Slider.getValue();
				hue2Spinner.setValue(value);
			}
		});

        hsb2SeparatelyCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                final boolean mode = e.getStateChange() == ItemEvent.SELECTED;
                
    			// Same enabling and copying rules as the first-pass checkbox, applied to the blend
    			// controls.
    			if (mode != _hsb2Separately) {
    				_hsb2Separately = mode;
					_dirty = true;
					//・共通モードの場合は彩度・明度のコンポーネントを無効にする
					saturation2Spinner.setEnabled(_hsb2Separately);
					saturation2Slider.setEnabled(_hsb2Separately);
					saturation2Label.setEnabled(_hsb2Separately);

					brightness2Spinner.setEnabled(_hsb2Separately);
					brightness2Slider.setEnabled(_hsb2Separately);
					brightness2Label.setEnabled(_hsb2Separately);
					
					//・共通モードの場合は彩度・明度に色相の値を設定する
					if (!_hsb2Separately) {
						final int value = (Integer)hue2Spinner.getValue();
						saturation2Spinner.setValue(value);
						brightness2Spinner.setValue(value);
					 }
					
					paramsChanged();
    			}
            }
        });

        //ブレンド彩度による色差の閾値
		saturation2Spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)saturation2Spinner.getValue();
				// As in the first-pass saturation listener, notification happens only in separate
				// mode.
				if (value != _saturation2Threshold) {
					_saturation2Threshold = value;
					_dirty = true;
					saturation2Slider.setValue(value);
					if (_hsb2Separately) {
						paramsChanged();
					}
				}
			}
		});

        saturation2Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = saturation2Slider.getValue();
				saturation2Spinner.setValue(value);
			}
		});
        

        //ブレンド明度による色差の閾値
		brightness2Spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = (Integer)brightness2Spinner.getValue();

				if (value != _brightness2Threshold) {
					_brightness2Threshold = value;
					_dirty = true;
					brightness2Slider.setValue(value);
					if (_hsb2Separately) {
						paramsChanged();
					}
				}
			}
		});

        brightness2Slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				final int value = brightness2Slider.getValue();
				brightness2Spinner.setValue(value);
			}
		});


		debugModeCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				final boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _debugMode) {
					_debugMode = mode;
					_dirty = true;
					// Toggling debug mode adds or removes the spill track, so it uses the same
					// VALIDATE_TRACK_INFO as a target track change.
					paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
				}
			}
		});

		return vbox;
	}
}
