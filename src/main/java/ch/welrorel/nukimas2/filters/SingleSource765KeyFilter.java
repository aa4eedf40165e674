/*
 * Base for filters that key a single track against one colour, with package-private static pixel
 * helpers. The key colour lives in a volatile field edited through the box built by
 * createKeyColorBox. Pressing its detect button sets a one-shot flag; the next doFilter clears it,
 * averages a small top-left square of the frame and posts the result to the colour box on the
 * Swing thread. gaussianBlur builds an integer Gaussian weight table and hands the pixel work to
 * CUDA, ATI Stream or plain native code, all implemented in the library loaded by the static
 * initializer. smoothEdge softens alpha along edges in Java.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.Preferences;
import ch.welrorel.nukimas2.gpgpu.ATIStream;
import ch.welrorel.nukimas2.gpgpu.Cuda;
import ch.welrorel.nukimas2.gpgpu.CudaMem;
import ch.welrorel.nukimas2.view.AbstractColorParamBox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * 単一トラックをキーカラーで抜く抽象基底フィルタ実装。
 * </p>
 * <p>
 * 検出ボタンが押された場合、現在のフレームの内容からキーカラーが算出される。
 * </p>
 */
public abstract class SingleSource765KeyFilter extends AbstractSimpleFilter {
	private static final long serialVersionUID = 6133181836269332849L;

	/* 設定項目 ***********************************************************************************/
	/** キーカラー */
	private volatile int _keyColor;

	/* 起動毎に再設定が必要なパラメータ ************************************************************/
	/** キーカラー検出モード */
	private transient volatile boolean _detectKeyColor;
	/** キーカラー表示コンポーネント */
	private transient AbstractColorParamBox _keyColorParamBox;

	static {
		// Loaded once when the class initialises; every native method below needs it, and if the
		// library is missing, class initialisation fails.
		System.loadLibrary("nukimas2");
	}

	/**
	 * キーカラー取得。
	 * @return キーカラー
	 */
	public int getKeyColor() {
		// A colour from detection has the form 0xRRGGBB with a zero alpha byte; values from the
		// colour box are stored as given.
		return _keyColor;
	}
	
	/**
	 * フィルタリング。
	 */
	@Override
	protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
		// The base pass only samples the key colour on request and leaves the frame's pixels
		// untouched.
		if (_detectKeyColor) {
			detectKeyColor(frame);
		}
	}

	/**
	 * キーカラー検出処理を行う。
	 */
	private void detectKeyColor(Frame frame) {
		// The flag is cleared first, so a single button press samples exactly one frame.
		_detectKeyColor = false;

		int[] pixels = frame.getPixels();
		Dimension frameSize = frame.getSize();
		int r=0, g=0, b=0;
		// 左上隅付近の正方形領域の平均色をキーカラーとする
		final int topLeft = 50 * frameSize.width / 1280;
		// Both bounds scale with width only, and the same bounds serve as x and y, so the area
		// stays square. At width 1280 it spans 50 to 69 (400 pixels); at width 1920 it spans 75 to
		// 104 (900 pixels).
		final int btmRight = 70 * frameSize.width / 1280;
		for (int y = topLeft; y < btmRight; y++) {
			for (int x = topLeft; x < btmRight; x++) {
				int p = y*frameSize.width + x;
				// Each channel is summed into an int; alpha is ignored.
				r += (pixels[p] & 0xff<<16) >> 16;
				g += (pixels[p] & 0xff<<8) >> 8;
				b += pixels[p] & 0xff;
			}
		}
		// sq is the pixel count of the square. Each channel average is masked to 8 bits and packed
		// with no alpha byte.
		int sq = (btmRight-topLeft)*(btmRight-topLeft);
		final int newKeyColor = ((r/sq & 0xff) << 16 | (g/sq & 0xff) << 8 | (b/sq & 0xff));

		// The colour box is updated on the event thread. This uses the _keyColorParamBox field
		// that createKeyColorBox assigns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_keyColorParamBox.setValue(newKeyColor);
			}
		});
	}
		
    /**
     * ガウスアルゴリズムでフレーム上の途切れ領域を埋める（ように見せる）。
     * @param pixels ピクセル
     * @param width 幅
     * @param height 高さ
     * @param clipRect クリップ領域
     * @param keyColor キーカラー
     * @param range レンジ
     * @param blend ブレンド率(1000分率)
     */
	static void gaussianBlur(int[] pixels, int width, int height, Rectangle clipRect, int keyColor, int range, int blend) {
		// An empty clip leaves the pixels unchanged.
		if (clipRect.isEmpty()) {
			// クリップ領域が空の場合
			return;
		}
		// Range 0 skips blurring and rewrites the whole frame as a key-colour mask.
		if (range == 0) {
			gaussianRange0(pixels, width, height, clipRect, keyColor);
			return;
		}

		// ガウスアルゴリズムを適用
		double stdDevi = range / 1.5;
		// Sigma is range / 1.5, so the outermost weight at i = range is always exp(-1.125), about
		// 3246 out of 10000. For range 3 the table is 3246, 6065, 8824, 10000, 8824, 6065, 3246.
		double variance = stdDevi * stdDevi;
		// The table is symmetric and indexed by offset + range, with weights scaled to integers.
		int[] gaussTable = new int[range * 2 + 1];
		for (int i = 0; i <= range; i++) {
			final int weight = (int) (Math.exp(-i*i / (2.0 * variance)) * 10000);
			gaussTable[range + i] = weight;
			gaussTable[range - i] = weight;
		}

		// The clip becomes half-open bounds, [top, bottom) and [left, right), which are passed to
		// the backend.
		int top = clipRect.y;
		int left = clipRect.x;
		int bottom = clipRect.y + clipRect.height;
		int right = clipRect.x + clipRect.width;
		// buffer is frame-sized scratch for whichever backend runs, and it goes back to ArrayPool
		// afterwards.
		int[] buffer = ArrayPool.get(pixels.length);

		// 処理のセットアップ
		if (Preferences.getGPGPU() && Cuda.isAvailable()) {
			// GPGPU CUDAで処理
			cudaGaussianBlur(range, gaussTable, pixels, buffer, 
					width, height, top, left, bottom, right, keyColor, blend);
		} else if (Preferences.getGPGPU() && ATIStream.isAvailable()) {
			// GPGPU ATI Streamで処理
			atiGaussianBlur(range, gaussTable, pixels, buffer, 
					width, height, top, left, bottom, right, keyColor, blend);
		} else {
			// nativeで処理
			nativeGaussianBlur(range, gaussTable, pixels, buffer, 
					width, height, top, left, bottom, right, keyColor, blend);
		}
		
		ArrayPool.put(buffer);
	}

	/**
	 * Rewrites every pixel of the frame. Inside the clip, any pixel that is not fully opaque
	 * becomes opaque key colour, so a half-transparent pixel turns into 0xFF000000 | keyColor.
	 * Fully opaque pixels inside the clip and every pixel outside it become 0.
	 */
	private static void gaussianRange0(int[] pixels, int width, int height, Rectangle clipRect, int keyColor) {
		int left = clipRect.x;
		int top = clipRect.y;
		int right = clipRect.x + clipRect.width;
		int bottom = clipRect.y + clipRect.height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int p = y*width + x;
				if (x >= left && x < right && y >= top && y < bottom
			    		&& (pixels[p] & 0xff<<24) != 0xff<<24) {
					pixels[p] = 0xff<<24 | keyColor;
				} else {
					pixels[p] = 0;
				}
			}
		}
	}

	/**
	 * CUDAガウスブラー(ネイティブコードを呼び出す)。
	 * ラッパー。
	 */
	private static void cudaGaussianBlur(final int gaussRange, final int[] gaussTable,
			final int[] pixels, final int[] buffer, final int width, final int height,
			final int top, final int left, final int bottom, final int right,
			final int keyColor, final int blend) {
		// The work is passed to Cuda.invokeAndWait as a Runnable, and an InterruptedException from
		// it is rethrown unchecked as UnhandledException.
		try {
			Cuda.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Device memory is sized (pixel count + twice the longer side) × 4 and exposes
					// two pointers, which go to the native call; for 1920×1080 that is (2073600 +
					// 3840) × 4 = 8309760. The finally block releases the memory even if the call
					// throws.
					final CudaMem mem = new CudaMem((pixels.length + Math.max(width, height) * 2) * 4, 2);
					try {
						cudaGaussianBlur(gaussRange, gaussTable, pixels, buffer,
								width, height, top, left, bottom, right, keyColor, blend,
								mem.ptrs[0], mem.ptrs[1]);
					} finally {
						mem.release();
					}
				}
			});
		} catch (InterruptedException e) {
			throw new UnhandledException(e);
		}
	}

	/**
	 * ATI Streamガウスブラー(ネイティブコードを呼び出す)。
	 * ラッパー。
	 */
	private static void atiGaussianBlur(final int gaussRange, final int[] gaussTable,
			final int[] pixels, final int[] buffer,
			final int width, final int height,
			final int top, final int left, final int bottom, final int right,
			final int keyColor, final int blend) {
		try {
			// This follows the CUDA wrapper's pattern through ATIStream, but it allocates no
			// memory here, so both pointer arguments are 0.
			ATIStream.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					atiGaussianBlur(gaussRange, gaussTable, pixels, buffer,
							width, height, top, left, bottom, right, keyColor, blend,
							0L, 0L);
				}
			});
		} catch (InterruptedException e) {
			throw new UnhandledException(e);
		}
	}

	/**
	 * ガウスブラーnative実装
	 */
	private static native void cudaGaussianBlur(int gaussRange, int[] gaussTable,
			int[] pixels, int[] buffer, int width, int height,
			int top, int left, int bottom, int right, int keyColor, int blend,
			long ptr0, long ptr1);

	/**
	 * Implemented in the library loaded by the static initializer. The two long arguments carry
	 * the pointers that the wrappers pass in.
	 */
	private static native void atiGaussianBlur(int gaussRange, int[] gaussTable,
			int[] pixels, int[] buffer, int width, int height,
			int top, int left, int bottom, int right, int keyColor, int blend,
			long ptr0, long ptr1);

	/**
	 * ガウスブラーnative実装
	 */
	private static native void nativeGaussianBlur(int gaussRange, int[] gaussTable,
			int[] pixels, int[] buffer, int width, int height,
			int top, int left, int bottom, int right, int keyColor, int blend);

	/**
	 * ガウスアルゴリズムでフレーム上の途切れ領域を埋める（ように見せる）。
	 * ヒント：使っていません。
	 * @param gaussRange レンジ
	 * @param gaussTable ガウス重みテーブル
	 * @param pixels ピクセル
	 * @param buffer 作業バッファ
	 * @param keyColor キーカラー
	 * @param blend ブレンド率(1000分率)
	 */
	@SuppressWarnings("unused")
	private static void javaGaussianBlur(int gaussRange, int[] gaussTable,
			int[] pixels, int[] buffer, int width, int height,
			int top, int left, int bottom, int right, int keyColor, int blend) {
		// ガウスブラーを施す領域はクリップ領域よりgaussRangeだけ広い。
		int top2 = Math.max(0, top-(gaussRange));
		int left2 = Math.max(0, left-(gaussRange));
		int bottom2 = Math.min(height, bottom+(gaussRange));
		int right2 = Math.min(width, right+(gaussRange));

		// ガウス領域の外はキーカラーで埋める(不透明度0で)。
		for (int y = top; y < bottom; y++) {
			for (int x = left2; x < right2; x++) {
				final int p = y*width + x;
				if ((pixels[p] & 0xff<<24) == 0) {
					pixels[p] = keyColor;
				}
			}
		}
		for (int y = top2; y < top; y++) {
			for (int x = left; x < right; x++) {
				buffer[x*height + y] = keyColor;
			}
		}
		for (int y = bottom; y < bottom2; y++) {
			for (int x = left; x < right; x++) {
				buffer[x*height + y] = keyColor;
			}
		}
		
		// 横方向
		gaussianPass(gaussRange, gaussTable, false,
				pixels, buffer,
				width, height,
				top, left, bottom, right,
				keyColor, blend);
		Arrays.fill(pixels, 0);
		// 縦方向
		gaussianPass(gaussRange, gaussTable, true,
				buffer, pixels,
				height, width,
				left, top, right, bottom,
				keyColor, blend);
	}
	
	private static void gaussianPass(int gaussRange, int[] gaussTable,
			boolean secondPass,
			int[] src, int[] dst,
			int width, int height, 
			int top, int left, int bottom, int right,
			int keyColor, int blend) {
		// 1次元のガウス畳み込み(結果は転置して書き込む)
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int srcOffset = y*width;

				final int alpha = src[srcOffset+x] & 0xff<<24;
				if (!secondPass || alpha != 0xff<<24) {
					int n = 0;
					int r = 0, g = 0, b = 0;
					int gaussRangeLeft = Math.max(x-(gaussRange), 0) - x;
					int gaussRangeRight = Math.min(x+(gaussRange), width-1) - x;
					for (int i = gaussRangeLeft; i <= gaussRangeRight; i++) {
						final int pixel = src[srcOffset+x+i];
						final int gauss = gaussTable[gaussRange + i];
						r += ((pixel & 0xff<<16) >> 16) * gauss;
						g += ((pixel & 0xff<<8) >> 8) * gauss;
						b += (pixel & 0xff) * gauss;
						n += gauss;
					}
					if (secondPass) {
						dst[x*height + y] =
								0xff<<24
								| ((((keyColor & 0xff<<16) >> 16) * (1000-blend) + (r / n) * blend) / 1000) << 16
								| ((((keyColor & 0xff<<8) >> 8) * (1000-blend) + (g / n) * blend) / 1000) << 8
								| (((keyColor & 0xff) * (1000-blend) + (b / n) * blend) / 1000);
					} else {
						dst[x*height + y] = alpha | (r / n<<16) | (g / n<<8) | (b / n);
					}
				}
			}
		}
	}

	/**
	 * クリップ領域内のアルファを上下左右のピクセルと平均し、滑らかにする。
	 * @param pixels ピクセル
	 * @param width 幅
	 * @param height 高さ
	 * @param clipRect クリップ領域
	 */
	static void smoothEdge(int[] pixels, int width, int height, Rectangle clipRect) {
		// Works in two passes over the clip: first it lowers the alpha of sparsely connected
		// opaque pixels, then it averages alpha over each pixel and its four neighbours. RGB is
		// kept, and pixels outside the clip are never written.
		int clipLeft = clipRect.x;
		int clipTop = clipRect.y;
		int clipRight = clipRect.x + clipRect.width;
		int clipBottom = clipRect.y + clipRect.height;
		
		// 不透明でない隣接ピクセルが多い不透明ピクセルはアルファを下げる
		int[] adjoining = new int[4];
		for (int y = clipTop; y < clipBottom; y++) {
			for (int x = clipLeft; x < clipRight; x++) {
				int p = y*width + x;
				if ((pixels[p] & 0xff<<24) == 0xff<<24) {
					// -1 marks a neighbour beyond the frame edge; such neighbours are not counted.
					adjoining[0] = x > 0 ? p-1 : -1;
					adjoining[1] = y > 0 ? p-width : -1;
					adjoining[2] = x < width-1 ? p+1 : -1;
					adjoining[3] = y < height-1 ? p+width : -1;
					int n = 0;
					for (int pp : adjoining) {
						if (pp != -1 && (pixels[pp] & 0xff<<24) != 0) {
							n++;
						}
					}
					// Fewer than three non-transparent neighbours sets alpha to (16 << n) - 1,
					// which gives 15 for n = 0, 31 for 1 and 63 for 2. Since the pixel starts at
					// 0xff, the AND leaves exactly that value. Earlier updates in this loop keep
					// alpha non-zero, so they don't change later counts.
					if (n < 3) {
						final int alpha = (1<<4 << n) - 1;
						pixels[p] = (pixels[p] & (alpha<<24 | 0x00ffffff));
					}
				}
			}
		}

		// 各ピクセルのアルファを上下左右のピクセルと平均する。
		int[] copy = ArrayPool.get(pixels.length);
		// The averages read from this snapshot, so pixels already changed in the second pass do
		// not feed later ones.
		System.arraycopy(pixels, 0, copy, 0, pixels.length);
		for (int y = clipTop; y < clipBottom; y++) {
			for (int x = clipLeft; x < clipRight; x++) {
				int p = y*width + x;
				// フレーム外の隣接ピクセルは、自身が透明なら透明、そうでなければ不透明とみなす
				final int outside = (copy[p] & 0xff<<24) == 0 ? 0 : 0xff;
				// Each term masks after the arithmetic shift to undo sign extension. The five
				// values are summed and divided by 5, so 255 + 255 + 255 + 0 + 0 = 765 gives alpha
				// 153.
				final int alpha =
					(y > 0 ? (copy[p-width] & 0xff<<24)>>24 & 0xff : outside)
					+(x > 0 ? (copy[p-1] & 0xff<<24)>>24 & 0xff : outside)
					+((copy[p] & 0xff<<24)>>24 & 0xff)
					+(x < width-1 ? (copy[p+1] & 0xff<<24)>>24 & 0xff : outside)
					+(y < height-1 ? (copy[p+width] & 0xff<<24)>>24 & 0xff : outside);
				pixels[p] = (pixels[p] & 0x00ffffff) | (alpha/5)<<24;
			}
		}
		ArrayPool.put(copy);
	}
	
	/**
	 * キーカラー設定GUI作成。
	 * @param label ラベル
	 * @return GUIコンポーネント
	 */
	protected Box createKeyColorBox(JLabel label) {
		// The box is stored in the field that detectKeyColor later updates. setColor marks _dirty
		// and notifies each time the box sets a colour.
		_keyColorParamBox = new AbstractColorParamBox("キーカラー") {
			@Override
			protected int getColor() {
				return _keyColor;
			}
			@Override
			protected void setColor(int color) {
				_keyColor = color;
				_dirty = true;
				paramsChanged();
			}
		};

		JButton keyColorDetectButton = new JButton("検出");
		keyColorDetectButton.setToolTipText("現在のフレームからキーカラーを検出します");
		if (Nukimas.MACOSX) {
			keyColorDetectButton.setAlignmentY(0.58f);
		}

		Box keyColorBox = Box.createHorizontalBox();
		keyColorBox.add(label);
		keyColorBox.add(Box.createRigidArea(new Dimension(5, 0)));
		keyColorBox.add(_keyColorParamBox);
		keyColorBox.add(Box.createRigidArea(new Dimension(5, 0)));
		keyColorBox.add(keyColorDetectButton);
		keyColorBox.add(Box.createHorizontalGlue());
		
		keyColorDetectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This only sets the one-shot flag; the sampling happens inside the next doFilter
				// call, on the frame passed to it.
				_detectKeyColor = true;
				paramsChanged();
			}
		});

		return keyColorBox;
	}
}
