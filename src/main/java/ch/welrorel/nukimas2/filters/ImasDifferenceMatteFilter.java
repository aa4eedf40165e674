/*
 * Keys each frame against a user-chosen background frame. The per-pixel difference is shifted
 * around mid-gray, that gray is keyed into an alpha mask, and the mask is refined in turn by
 * Laplace edges, a Gaussian pass, background-pixel selection, hole filling, edge shrinking and
 * smoothing before its alpha is ANDed into the frame. doFilter drives this per-frame pipeline
 * using scratch arrays from ArrayPool, and the helper methods below write into those arrays in
 * place. The background frame is chosen through a modal dialog, kept in volatile fields shared
 * with filtering threads, and serialized as gzip-compressed bytes. In debug mode three extra
 * tracks carry intermediate images.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.CIELAB;
import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.ConcurrentFilter;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.TrackInfo;
import ch.welrorel.nukimas2.view.CollapsibleView;
import ch.welrorel.nukimas2.view.JFractionalSpinner;
import ch.welrorel.nukimas2.view.KeyFrameDialog;
import ch.welrorel.nukimas2.view.UIUtils;

import com.jhlabs.image.LaplaceFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImasDifferenceMatteFilter extends AbstractSimpleFilter implements ConcurrentFilter {
	private static final long serialVersionUID = 523248826284472522L;
	private static final Logger _logger = Logger.getLogger(ImasDifferenceMatteFilter.class.getName());
	
	
	@Override
	public String getName() {
		return "コミュ・衣装選択抜き";
	}

	@Override
	protected void targetTrackChanged() {
		// Debug track names are derived from the target track's name, so a new target requires the
		// track list to be rebuilt.
		paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
	}
	
	/**
	 * Fixed ids for the three debug tracks; doFilter tags its extra frames with the same ids so
	 * they land in the tracks added by validateTrackInfo. Being non-transient, they are written
	 * with the rest of the filter's state.
	 */
	private final UUID _compositeTrackId = UUID.randomUUID();
	private final UUID _gaussianTrackId = UUID.randomUUID();
	private final UUID _bgDiffTrackId = UUID.randomUUID();
	
	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
		
		// Debug tracks are appended only when the target track is present in the incoming list,
		// since their names are built from that track's name.
		if (_debugMode) {
			final int index = outputTrackInfo.getIdList().indexOf(_targetTrackId);
			if (index != -1) {
				final String baseTrackName = outputTrackInfo.getNameList().get(index);
				outputTrackInfo = outputTrackInfo.append(_compositeTrackId,
						String.format("# %s - コミュ・衣装選択/背景フレームとの合成", baseTrackName));
				outputTrackInfo = outputTrackInfo.append(_gaussianTrackId,
						String.format("# %s - コミュ・衣装選択/ガウス補正", baseTrackName));
				outputTrackInfo = outputTrackInfo.append(_bgDiffTrackId,
						String.format("# %s - コミュ・衣装選択/ガウス補正後の色差", baseTrackName));
			}
		}
		return outputTrackInfo;
	}

	@Override
	protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
		// Copied to a local because the volatile field can be cleared by showKeyFrameDialog
		// between the null check and the call.
		final KeyFrameDialog keyFrameDialog = _keyFrameDialog;
		if (keyFrameDialog != null) {
			keyFrameDialog.setCurrentFrame(frame);
		}
		
		// Size and pixels are taken together, as showKeyFrameDialog sets them together.
		final Dimension keyFrameSize;
		final int[] keyFramePixels;
		synchronized (this) {
			keyFrameSize = _keyFrameSize;
			keyFramePixels = _keyFramePixels;
		}
		// Without a background frame, or with one of a different size, the frame passes through
		// unchanged.
		if (keyFramePixels == null) {
			return;	// 背景フレームが未設定
		}
		if (!frame.getSize().equals(keyFrameSize)) {
			_logger.warning("背景フレームのサイズが動画のサイズと異なります。");
			return;
		}
		// Review mode replaces the output with the background frame itself, so the user can check
		// which frame was chosen.
		if (_reviewKeyFrame) {
			System.arraycopy(keyFramePixels, 0, frame.getPixels(), 0, keyFramePixels.length);
			return;
		}

		int[] pixels = frame.getPixels();
		final int width = frame.getSize().width;
		final int height = frame.getSize().height;
		int[] composedPixels = ArrayPool.get(pixels.length);
		// After this call a pixel identical to the background becomes exactly 0x808080, which is
		// the key color used below.
		composeKeyFrameAndCurrentFrame(pixels, keyFramePixels, composedPixels);
		
		final int keyColor = 0x808080;
		int[] keyLab = new int[3];
		// The key color is converted to Lab once per frame and passed alongside the per-pixel Lab
		// planes.
		CIELAB.sRGBToLab_fast(keyColor, keyLab);
		
		int[] lab_L = ArrayPool.get(composedPixels.length);
		int[] lab_a = ArrayPool.get(composedPixels.length);
		int[] lab_b = ArrayPool.get(composedPixels.length);
		int[] mask = ArrayPool.get(composedPixels.length);
		
		final Rectangle clipRect = new Rectangle();
		// Receives the pool arrays as outputs together with clipRect; every later step takes
		// clipRect, or clipRect grown by one pixel, as its working area.
		Gray765KeyFilter.calcLabAndMask(
				composedPixels, width, height, keyLab, _colorDiffThreshold,
				lab_L, lab_a, lab_b, mask, clipRect);
		
		// ラプラシアンフィルタで検出したエッジをマスクに上書き
		if (_edgeSensitivity > 0) {
			// The Laplace pass reads the mask array itself and forces the pixels it flags to
			// opaque, so those edges count as foreground in every later step.
			overwriteEdge(mask, width, height, clipRect, _edgeSensitivity);
		}
		
		// ガウス補正
		int[] gaussianPixels = ArrayPool.get(composedPixels.length);
		// The Gaussian pass works on a copy, so the mask keeps its unblurred values. The radius
		// scales with frame height: _gaussRange 30 gives 30 at 720 lines and 30*1080/720 = 45 at
		// 1080.
		System.arraycopy(mask, 0, gaussianPixels, 0, gaussianPixels.length);
		SingleSource765KeyFilter.gaussianBlur(gaussianPixels, width, height, clipRect, keyColor,
				_gaussRange * height / 720, _gaussBlend);
		
		// 背景ピクセルの選択
		int[] bgDiff = ArrayPool.get(composedPixels.length);
		// A threshold of 1000 (the bgDiff slider at zero) skips background selection entirely.
		if (_bgDiffThreshold < 1000) {
			Gray765KeyFilter.selectBackgroundPixel(gaussianPixels, width, clipRect,
					_bgDiffThreshold, _bgDiffConstant, _bgDiffSum4, lab_L, lab_a, lab_b, mask, bgDiff);
		}

		// ホール補正 ※エッジ補正よりも先に実行
		if (_falseHole > 0) {
			// The expansion ratio is a tenth of the hole setting, e.g. _falseHole 20 gives a color
			// tolerance of 20 and a ratio of 2.0.
			fillFalseHoles(pixels, mask, width, height, clipRect, _falseHole, _falseHole / 10.0, _reviewFalseHole);
		}
		
		// エッジ補正
		if (!_reviewFalseHole && _edgeShrink > 0) {
			// Edge shrink and smoothing are both skipped while reviewing holes, so the mask left
			// by hole filling is what gets applied. The shrink area is clipRect grown by one pixel
			// per side and clamped to the frame.
			final int left = Math.max(0, clipRect.x - 1);
			final int top = Math.max(0, clipRect.y - 1);
			final int right = Math.min(width, clipRect.x + clipRect.width + 1);
			final int bottom = Math.min(height, clipRect.y + clipRect.height + 1);
			final Rectangle rect = new Rectangle(left, top, right - left, bottom - top);
			Gray765KeyFilter.shrinkEdge(mask, gaussianPixels, bgDiff, width, height, rect, _edgeShrink);
		}
		
		// エッジをぼかす
		if (!_reviewFalseHole && _edgeSmoothing) {
			SingleSource765KeyFilter.smoothEdge(mask, width, height, clipRect);
		}
		
		// Only the alpha byte changes: the mask's alpha is ANDed with the frame's own, so mask
		// alpha 0 clears it and 0xff keeps it, while the RGB bits are ANDed with 0xffffff and stay
		// as they were.
		for (int p = 0; p < pixels.length; ++p) {
			// マスクのアルファ値を原画像のアルファ値と合成
			pixels[p] &= (mask[p] & 0xff000000) | 0xffffff;
		}
		
		if (_debugMode || _reviewBgDiff) {
			// bgDiffをグレースケールに変換
			for (int p = 0; p < gaussianPixels.length; ++p) {
				// Only pixels the Gaussian pass left fully opaque are converted. For example,
				// bgDiff 500 becomes 500*255/1000 = 127, giving 0xff7f7f7f, and values of 1000 or
				// more clip to white.
				if ((gaussianPixels[p] & 0xff000000) == 0xff000000) {
					// 閾値を255に換算してグレースケールカラーとする
					final int tmp = Math.min(bgDiff[p] * 255 / 1000, 255);
					bgDiff[p] = 0xff000000 | (tmp << 16) | (tmp << 8) | tmp;
				}
			}
			// Reviewing the color difference replaces the keyed output with this grayscale image.
			if (_reviewBgDiff) {
				System.arraycopy(bgDiff, 0, pixels, 0, bgDiff.length);
			}
		}
		if (_debugMode) {
			// In debug mode the three scratch arrays become the pixel storage of the new frames,
			// so they must not go back to the pool. Otherwise they are returned here.
			frameSet.getFrames().add(new Frame(_compositeTrackId, frame.getSize(), mask));
			frameSet.getFrames().add(new Frame(_gaussianTrackId, frame.getSize(), gaussianPixels));
			frameSet.getFrames().add(new Frame(_bgDiffTrackId, frame.getSize(), bgDiff));
		} else {
			ArrayPool.put(mask);
			ArrayPool.put(gaussianPixels);
			ArrayPool.put(bgDiff);
		}
		
		ArrayPool.put(lab_L);
		ArrayPool.put(lab_a);
		ArrayPool.put(lab_b);
		ArrayPool.put(composedPixels);
	}

	/**
	 * Writes an opaque image whose channels are frame minus background plus 128, clamped to
	 * 0..255. For example, frame red 200 over background red 190 gives 138, and 20 over 190 gives
	 * -42, clamped to 0. The alpha of both inputs is ignored.
	 */
	private void composeKeyFrameAndCurrentFrame(int[] framePixels, int[] keyFramePixels, int[] dst) {
		for (int p = 0; p < framePixels.length; ++p) {
			final int frameR = (framePixels[p] >> 16) & 0xff;
			final int frameG = (framePixels[p] >> 8) & 0xff;
			final int frameB = (framePixels[p]) & 0xff;
			final int keyR = (keyFramePixels[p] >> 16) & 0xff;
			final int keyG = (keyFramePixels[p] >> 8) & 0xff;
			final int keyB = keyFramePixels[p] & 0xff;
			dst[p] = 0xff000000
					| (Math.min(Math.max(frameR - keyR + 128, 0), 255) << 16)
					| (Math.min(Math.max(frameG - keyG + 128, 0), 255) << 8)
					| (Math.min(Math.max(frameB - keyB + 128, 0), 255));
		}
	}

	/**
	 * Runs the Laplace filter over the mask viewed as an ARGB image. Each pixel whose filtered
	 * blue byte exceeds 100 minus sensitivity is made opaque in the mask; e.g. sensitivity 90
	 * marks values above 10. The one-pixel frame border is never visited.
	 */
	private void overwriteEdge(int[] pixels, int width, int height, Rectangle clipRect, int sensitivity) {
		final int[] lapPixels = ArrayPool.get(pixels.length);
		final BufferedImage srcImage = createImage(pixels, width, height);
		final BufferedImage dstImage = createImage(lapPixels, width, height);
		final Graphics2D g = (Graphics2D)dstImage.getGraphics();
		// Drawing through the filter fills lapPixels, because dstImage is backed by that array.
		g.drawImage(srcImage, _laplaceFilter, 0, 0);
		final int left = Math.max(1, clipRect.x);
		final int top = Math.max(1, clipRect.y);
		final int right = Math.min(width - 1, clipRect.x + clipRect.width);
		final int bottom = Math.min(height - 1, clipRect.y + clipRect.height);
		sensitivity = 100 - sensitivity;
		for (int y = top; y < bottom; ++y) {
			for (int x = left; x < right; ++x) {
				final int p = y * width + x;
				if ((lapPixels[p] & 0xff) > sensitivity) {
					pixels[p] |= 0xff000000;
				}
			}
		}
		ArrayPool.put(lapPixels);
	}

	/**
	 * Wraps the array as a non-premultiplied ARGB image without copying it, so drawing into the
	 * image changes the array. The masks place red, green, blue and alpha at the usual packed ARGB
	 * bit positions.
	 */
	private BufferedImage createImage(int[] pixels, int width, int height) {
		final WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
				width, height, width,
				new int[] { 0xff0000, 0x00ff00, 0x0000ff, 0xff000000 },
				new Point(0, 0));
		return new BufferedImage(ColorModel.getRGBdefault(), raster, false, null);
	}

	/**
	 * Finds connected transparent regions of the mask and fills in, through BlobDetection, those
	 * judged to be false holes: single pixels, and low-variance regions of the frame that can grow
	 * into similar-colored neighbors. The largest region and any of 32768 pixels or more are left
	 * as background. With review set, accepted holes are painted blue; rejected ones are filled in
	 * the mask and painted red.
	 */
	private void fillFalseHoles(int[] pixels, int[] mask, int width, int height, Rectangle clipRect,
			int stdDeviTh, double expandTh, boolean review) {

		// The scan covers clipRect grown by one pixel per side, the same area edge shrinking uses.
		final int left = Math.max(0, clipRect.x - 1);
		final int top = Math.max(0, clipRect.y - 1);
		final int right = Math.min(width, clipRect.x + clipRect.width + 1);
		final int bottom = Math.min(height, clipRect.y + clipRect.height + 1);
		
		int[] blobPixels = ArrayPool.get(mask.length);
		final BlobDetection bd = new BlobDetection(blobPixels, width, height);
		for (int y = top; y < bottom; ++y) {
			for (int x = left; x < right; ++x) {
				final int p = y * width + x;
				// Candidates are pixels whose mask alpha is exactly zero.
				if ((mask[p] & 0xff000000) == 0) {
					bd.addPixel(x, y);
				}
			}
		}
		
		bd.flatten();
		
		final List<BlobDetection.Blob> blobs = bd.getBlobs();
		// With 1000 or more candidates, hole filling is abandoned for this frame and the mask is
		// left as it was.
		if (blobs.size() >= 1000) {
			_logger.warning(String.format(
					"ホール候補が1000以上あるためホール判定をスキップします: ホール候補数=%d", blobs.size()));
			ArrayPool.put(blobPixels);
			return;
		}
		
		Set<BlobDetection.Blob> blueBlobs = null;
		Set<BlobDetection.Blob> redBlobs = null;
		if (review) {
			blueBlobs = new HashSet<BlobDetection.Blob>();
			redBlobs = new HashSet<BlobDetection.Blob>();
		}
		// Records the excluded large regions; examineHoleExpansion never grows into a pixel marked
		// here.
		int[] bigBlobPixels = ArrayPool.get(pixels.length);
		for (final Iterator<BlobDetection.Blob> it = blobs.iterator(); it.hasNext(); ) {
			final BlobDetection.Blob b = it.next();
			// Every blob tied for the largest size is excluded, and each excluded or already
			// filled blob is removed from the list. This leaves only mid-sized candidates for the
			// variance test.
			if (b.size == bd.getMaxBlobSize()) {
				// 最大サイズの領域はホールとは見なさず除外する
				bd.fill(bigBlobPixels, b.label);
				it.remove();
			} else if (b.size >= 32768) {
				// 大きすぎる領域は除外する
				bd.fill(bigBlobPixels, b.label);
				it.remove();
				_logger.warning(String.format(
						"ホールサイズが32768以上のためこのホールを無視します: サイズ=%d", b.size));
			} else if (b.size == 1) {
				// ホール補正:ノイズ除去
				bd.fill(mask, b.label);
				it.remove();
				if (review){
					blueBlobs.add(b);
				}
			}
		}
		
		// Comparing variance with the squared threshold avoids a square root; e.g. threshold 20
		// accepts per-channel variance below 400.
		final int varianceTh = stdDeviTh * stdDeviTh;
		// Refreshed from blobPixels before each expansion test, because the test writes the blob's
		// label into the pixels it grows into and must not see growth left by an earlier blob.
		int[] blobPixelsCopy = ArrayPool.get(blobPixels.length);
		for (final Iterator<BlobDetection.Blob> it = blobs.iterator(); it.hasNext(); ) {
			final BlobDetection.Blob b = it.next();
			
			// Accumulates count, sum and sum of squares of red, green and blue (indices 0, 1, 2)
			// over the blob's frame pixels. It returns each value unchanged, so the frame is not
			// altered.
			class SumUpPixels implements BlobDetection.PixelIterator {
				private int n;
				private long[] sum = new long[3];
				private long[] sumOfSq = new long[3];
				@Override
				public int iterate(int x, int y, int value) {
					++n;
					for (int i = 0; i <= 2; ++i) {
						final int shift = 8 * (2 - i);
						final int channel = (value >> shift) & 0xff;
						sum[i] += channel;
						sumOfSq[i] += channel * channel;
					}
					return value;
				}
				double getVariance(int i) {
					// Sample variance from running sums: red values 10 and 20 give (500 - 900/2) /
					// 1 = 50. The clamp at zero absorbs rounding that could dip below zero.
					final double variance = (sumOfSq[i] - ((double)(sum[i] * sum[i]) / n)) / (n - 1);
					return Math.max(0, variance);
				}
				double getAverage(int i) {
					return (double)sum[i] / n;
				}
			}
			final SumUpPixels sumUp = new SumUpPixels();
			bd.forEachPixel(pixels, b.label, sumUp);
			
			// 領域内の色の分散が閾値未満か
			if (sumUp.getVariance(0) < varianceTh &&
					sumUp.getVariance(1) < varianceTh &&
					sumUp.getVariance(2) < varianceTh) {
				// 領域拡張可能か調べる
				System.arraycopy(blobPixels, 0, blobPixelsCopy, 0, blobPixels.length);
				// The blob's mean color is the reference each neighboring pixel is compared
				// against.
				if (examineHoleExpansion(pixels, width, height, clipRect,
						blobPixelsCopy, bigBlobPixels, b,
						sumUp.getAverage(0), sumUp.getAverage(1), sumUp.getAverage(2),
						stdDeviTh, expandTh)) {
					// ホール補正:領域拡張
					bd.fill(mask, b.label);
					if (review){
						blueBlobs.add(b);
					}
					continue;
				}
			}
			// なにもしない
			if (review) {
				redBlobs.add(b);
			}
		}
		
		if (review) {
			// Overwrites every visited pixel with one fixed color.
			class FillPixels implements BlobDetection.PixelIterator {
				private int color;
				FillPixels(int color) {
					this.color = color;
				}
				@Override
				public int iterate(int x, int y, int value) {
					return color;
				}				
			}
			// Filled holes are painted opaque blue, 0xff0000ff.
			for (final Iterator<BlobDetection.Blob> it = blueBlobs.iterator(); it.hasNext(); ) {
				final BlobDetection.Blob b = it.next();
				bd.forEachPixel(pixels, b.label, new FillPixels(0xff0000ff));
			}
			// Rejected candidates are also filled in the mask and painted opaque red, 0xffff0000.
			for (final Iterator<BlobDetection.Blob> it = redBlobs.iterator(); it.hasNext(); ) {
				final BlobDetection.Blob b = it.next();
				bd.fill(mask, b.label);
				bd.forEachPixel(pixels, b.label, new FillPixels(0xffff0000));
			}
		}
		
		ArrayPool.put(blobPixelsCopy);
		ArrayPool.put(bigBlobPixels);
		ArrayPool.put(blobPixels);
	}

	/**
	 * Grows the blob inside blobPixelsCopy into 4-connected neighbors that lie outside the large
	 * excluded regions and whose every channel is within stdDeviTh of the mean (ar, ag, ab). It
	 * returns true once the added count exceeds blob.size * expandTh, e.g. 101 added pixels for
	 * size 50 and ratio 2.0, and false if the scan ends first.
	 */
	private boolean examineHoleExpansion(int[] pixels, final int width, final int height, Rectangle clipRect,
			int[] blobPixelsCopy, int[] bigBlobsPixels, BlobDetection.Blob blob, 
			double ar, double ag, double ab,
			int stdDeviTh, double expandTh) {
		int expandCount = 0;
		
		// Growth of the scanned box is clamped to clipRect grown by one pixel per side. A neighbor
		// just outside can still be labeled, but no row or column beyond this limit is scanned
		// from.
		final int clipLeft = Math.max(0, clipRect.x - 1);
		final int clipTop = Math.max(0, clipRect.y - 1);
		final int clipRight = Math.min(width, clipRect.x + clipRect.width + 1);
		final int clipBottom = Math.min(height, clipRect.y + clipRect.height + 1);
		
		// right and bottom are exclusive and are re-read by the loop conditions, so growth to the
		// right or downward is reached as the scan continues.
		int left = blob.bounds.x;
		int top = blob.bounds.y;
		int right = blob.bounds.x + blob.bounds.width;
		int bottom = blob.bounds.y + blob.bounds.height;
		
		int[] adjoiningIndices = new int[4];
		for (int y = top; y < bottom; ++y) {
			for (int x = left; x < right; ++x) {
				final int p = y * width + x;
				if (blobPixelsCopy[p] == blob.label) {
					// Index -1 marks a neighbor that lies off the image.
					adjoiningIndices[0] = x > 0 ? p - 1 : -1;
					adjoiningIndices[1] = y > 0 ? p - width : -1;
					adjoiningIndices[2] = x < width - 1? p + 1 : -1;
					adjoiningIndices[3] = y < height - 1 ? p + width : -1;
					int xRewind = 0;
					int yRewind = 0;
					for (int i = 0; i <= 3; ++i) {
						final int pp = adjoiningIndices[i];
						if (pp != -1 && bigBlobsPixels[pp] == 0) {
							if (blobPixelsCopy[pp] != blob.label) {
								final int r = (pixels[pp] >> 16) & 0xff;
								final int g = (pixels[pp] >> 8) & 0xff;
								final int b = pixels[pp] & 0xff;
								if (Math.abs(r - ar) < stdDeviTh &&
										Math.abs(g - ag) < stdDeviTh &&
										Math.abs(b - ab) < stdDeviTh) {
									blobPixelsCopy[pp] = blob.label;
									if (++expandCount > blob.size * expandTh) {
										return true;
									}
									// Growth to the left or upward lies behind the scan position,
									// so the scan is rewound to reach the new pixel. Case 0 sets x
									// to x - 2, which the loop's ++x turns into x - 1; case 1
									// moves to the row above at x - 1, which ++x turns into x.
									switch (i) {
									case 0:
										left = Math.max(Math.min(left, x - 1), clipLeft);
										xRewind = x - 2;
										break;
									case 1:
										top = Math.max(Math.min(top, y - 1), clipTop);
										xRewind = x - 1;
										yRewind = y - 1;
										break;
									case 2:
										// +2 because right is exclusive and the new pixel sits at
										// x + 1; the same holds for bottom below.
										right = Math.min(Math.max(right, x + 2), clipRight);
										break;
									case 3:
										bottom = Math.min(Math.max(bottom, y + 2), clipBottom);
									}
								}
							}
						}
					}
					// An upward rewind takes precedence because it restarts from an earlier row.
					if (yRewind != 0) {
						x = xRewind;
						y = yRewind;
					} else if (xRewind != 0) {
						x = xRewind;
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * One Laplace filter instance is shared by every instance of this class.
	 */
	private static final LaplaceFilter _laplaceFilter = new LaplaceFilter();

	// パラメータ
	private boolean _reviewKeyFrame;
	/**
	 * Tenths of the displayed similarity, 0 to 1000.
	 */
	private int _colorDiffThreshold = 0;
	/**
	 * 0 to 100; overwriteEdge thresholds at 100 minus this value, and 0 turns the edge pass off.
	 */
	private int _edgeSensitivity = 90;
	/**
	 * Stored inverted from the slider (threshold = 1000 - slider); the default 1000 turns
	 * background selection off.
	 */
	private int _bgDiffThreshold = 1000;
	/**
	 * Tenths of the displayed value, 0 to 2000; 0 turns edge shrinking off.
	 */
	private int _edgeShrink = 0;
	private boolean _edgeSmoothing;
	/**
	 * 0 to 100; 0 turns hole filling off. Other values set the color tolerance directly and the
	 * expansion ratio after division by ten.
	 */
	private int _falseHole = 0;
	private boolean _reviewFalseHole;
	
	// 上級ユーザ用パラメータ
	private int _gaussRange = 30;
	/**
	 * Tenths of the displayed strength, 0 to 1000.
	 */
	private int _gaussBlend = 286;
	private boolean _reviewBgDiff;
	private int _bgDiffConstant = 1000;
	/**
	 * true matches the first combo entry (4 pixels), false the second (8 pixels).
	 */
	private boolean _bgDiffSum4;
	
	// 内部データのトラックを生成するか
	private boolean _debugMode;
	
	/**
	 * Shared between the editor and filtering threads, hence volatile. These fields are excluded
	 * from default serialization: writeObject saves the background frame itself, and the dialog is
	 * never saved.
	 */
	private transient volatile KeyFrameDialog _keyFrameDialog;
	private transient volatile Dimension _keyFrameSize;
	private transient volatile int[] _keyFramePixels;
	/**
	 * Cached gzip form of _keyFramePixels; it is cleared whenever the pixels change, so
	 * writeObject rebuilds it.
	 */
	private transient volatile byte[] _keyFramePixelsGZ;

	/**
	 * After the default fields, writes the pixel count, then the compressed length, the gzip bytes
	 * and the frame size. A count of 0 means no background frame, and nothing further is written.
	 * readObject must read the values back in this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (_keyFramePixels == null) {
			out.writeInt(0);	// 背景フレームは設定されていない
			return;
		}
		
		// GZ形式がなければ作成
		if (_keyFramePixelsGZ == null) {
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			GZIPOutputStream gzOut = new GZIPOutputStream(baOut);
			// Each pixel is stored as four bytes, alpha first, so 0xff102030 becomes ff 10 20 30.
			for (int pixel : _keyFramePixels) {
				gzOut.write((pixel >> 24) & 0xff);
				gzOut.write((pixel >> 16) & 0xff);
				gzOut.write((pixel >> 8) & 0xff);
				gzOut.write(pixel & 0xff);
			}
			// Closing finishes the gzip stream, so the byte array holds the complete data.
			gzOut.close();
			_keyFramePixelsGZ = baOut.toByteArray();
		}
		out.writeInt(_keyFramePixels.length);
		out.writeInt(_keyFramePixelsGZ.length);
		out.write(_keyFramePixelsGZ);
		out.writeObject(_keyFrameSize);
	}
	
	/**
	 * Mirrors writeObject; a count of zero or less ends reading at once. If the compressed block
	 * comes up short, a warning is logged and reading stops before the frame size. If
	 * decompression ends with a partial group, the pixels stay unset but the size is still read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int pixelSize = in.readInt();
		if (pixelSize <= 0) {
			return;
		}
		
		int gzSize = in.readInt();
		byte[] gzBytes = new byte[gzSize];
		int offset = 0;
		// read may return fewer bytes than asked, so it is repeated until the block is complete or
		// the stream ends.
		for (int readLen; gzSize > offset; offset += readLen) {
			readLen = in.read(gzBytes, offset, gzSize - offset);
			if (readLen == -1) {
				break;
			}
		}
		if (gzSize != offset) {
			_logger.warning("背景フレームの読み込みに失敗しました(データサイズが一致しません)。");
			return;
		}
		
		int[] pixels = new int[pixelSize];
		int p = 0;
		ByteArrayInputStream baIn = new ByteArrayInputStream(gzBytes);
		GZIPInputStream gzIn = new GZIPInputStream(baIn);
		final BufferedInputStream bufIn = new BufferedInputStream(gzIn);
		byte[] buf = new byte[4];
		int chunkRead;
		// Reassembles alpha-first pixels four bytes at a time. Any read yielding other than 4
		// bytes ends the loop, and only -1 counts as a complete read.
		while ((chunkRead = bufIn.read(buf)) == 4) {
			pixels[p++] = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) |
					((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		}
		if (chunkRead != -1) {
			_logger.warning("背景フレームの読み込みに失敗しました(データが壊れています)。");
		} else {
			// 読み込み完了
			_keyFramePixels = pixels;
			_keyFramePixelsGZ = gzBytes;
		}
		bufIn.close();
		// Read even after a decompression failure, keeping the stream aligned with what
		// writeObject wrote.
		_keyFrameSize = (Dimension)in.readObject();
	}

	public ImasDifferenceMatteFilter() {
	}
	
	/**
	 * Presets hole-filling strength and Gaussian blend; every other parameter keeps its default.
	 */
	public ImasDifferenceMatteFilter(int falseHole, int gaussBlend) {
		_falseHole = falseHole;
		_gaussBlend = gaussBlend;
	}

	@Override
	public Box createFilterEditorComponent() {
		// Builds the editor below the base class's track selector. Fractional settings pair a
		// JFractionalSpinner showing tenths with a JSlider holding the stored integer. Integer
		// settings pair a plain spinner and slider over the same range.
		final JComponent trackBox = super.createFilterEditorComponent();
		
		// エディタUIを構築(パラメータを修正したときの処理はlistener内)
		final Box vbox = Box.createVerticalBox();
		vbox.add(trackBox);
		final JLabel keyFrameLabel = new JLabel("背景フレーム:");
		final JButton keyFrameButton = new JButton("設定...");
		if (Nukimas.MACOSX) {
			keyFrameButton.setAlignmentY(0.54f);
		}
		final Box keyFrameBox = Box.createHorizontalBox();
		keyFrameBox.add(keyFrameLabel);
		keyFrameBox.add(Box.createRigidArea(new Dimension(5, 0)));
		keyFrameBox.add(keyFrameButton);
		keyFrameBox.add(Box.createHorizontalGlue());
		final JCheckBox reviewKeyFrameCheckBox = new JCheckBox("確認", _reviewKeyFrame);
		// Each insert goes just ahead of the last component, the glue, which puts a gap and then
		// the review check box after the button while the glue stays at the end.
		keyFrameBox.add(Box.createRigidArea(new Dimension(5, 0)),
				keyFrameBox.getComponentCount() - 1);
		keyFrameBox.add(reviewKeyFrameCheckBox,
				keyFrameBox.getComponentCount() - 1);
		
		final JLabel colorDiffLabel = new JLabel("類似性:");
		final JSpinner colorDiffSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(_colorDiffThreshold / 10.0, 0, 100, 1));
		final JSlider colorDiffSlider = new JSlider(0, 1000, _colorDiffThreshold);
		final Box colorDiffBox = UIUtils.createSpinnerSliderBox(
				colorDiffLabel, colorDiffSpinner, colorDiffSlider);
		
		final JLabel edgeSensitivityLabel = new JLabel("エッジ感度:");
		final JSpinner edgeSensitivitySpinner = new JSpinner(
				new SpinnerNumberModel(_edgeSensitivity, 0, 100, 1));
		final JSlider edgeSensitivitySlider = new JSlider(0, 100, _edgeSensitivity);
		final Box edgeSensitivityBox = UIUtils.createSpinnerSliderBox(
				edgeSensitivityLabel, edgeSensitivitySpinner, edgeSensitivitySlider);
		
		final JLabel bgDiffLabel = new JLabel("類似性補正:");
		final JSpinner bgDiffSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(100 - _bgDiffThreshold / 10.0, 0, 100, 1));
		final JSlider bgDiffSlider = new JSlider(0, 1000, 1000 - _bgDiffThreshold);
		final Box bgDiffBox = UIUtils.createSpinnerSliderBox(
				bgDiffLabel, bgDiffSpinner, bgDiffSlider);

		final JLabel edgeShrinkLabel = new JLabel("エッジ補正:");
		final JSpinner edgeShrinkSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(_edgeShrink / 10.0, 0, 200, 1));
		final JSlider edgeShrinkSlider = new JSlider(0, 2000, _edgeShrink);
		final Box edgeShrinkBox = UIUtils.createSpinnerSliderBox(
				edgeShrinkLabel, edgeShrinkSpinner, edgeShrinkSlider);

		UIUtils.adjustLabelWidth(keyFrameLabel, colorDiffLabel,
				edgeSensitivityLabel, bgDiffLabel, edgeShrinkLabel);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] { colorDiffSpinner, edgeSensitivitySpinner,
				bgDiffSpinner, edgeShrinkSpinner });
		UIUtils.setSliderWidth(100, colorDiffSlider, edgeSensitivitySlider,
				bgDiffSlider, edgeShrinkSlider);
		
		final JCheckBox edgeSmoothingCheckBox = new JCheckBox("エッジをぼかす", _edgeSmoothing);
		final Box edgeSmoothingBox = UIUtils.createCheckBoxBox(edgeSmoothingCheckBox);
		
		final JLabel gaussRangeLabel = new JLabel("ガウス補正範囲:");
		final JSpinner gaussRangeSpinner = new JSpinner(
				new SpinnerNumberModel(_gaussRange, 0, 100, 1));
		final JSlider gaussRangeSlider = new JSlider(0, 100, _gaussRange);
		final Box gaussRangeBox = UIUtils.createSpinnerSliderBox(
				gaussRangeLabel, gaussRangeSpinner, gaussRangeSlider);
		
		final JLabel gaussBlendLabel = new JLabel("色差補正強度:");
		final JSpinner gaussBlendSpinner = new JFractionalSpinner(
				new SpinnerNumberModel(_gaussBlend / 10.0, 0, 100, 1));
		final JSlider gaussBlendSlider = new JSlider(0, 1000, _gaussBlend);
		final Box gaussBlendBox = UIUtils.createSpinnerSliderBox(
				gaussBlendLabel, gaussBlendSpinner, gaussBlendSlider);
		final JCheckBox reviewBgDiffCheckBox = new JCheckBox("確認", _reviewBgDiff);
		if (Nukimas.MACOSX) {
			reviewBgDiffCheckBox.setAlignmentY(0.56f);
		}
		// Inserted ahead of the last component of the spinner-slider box.
		gaussBlendBox.add(reviewBgDiffCheckBox, gaussBlendBox.getComponentCount() - 1);

		final JLabel falseHoleLabel = new JLabel("ホール判定:");
		final JSpinner falseHoleSpinner = new JSpinner(
				new SpinnerNumberModel(_falseHole, 0, 100, 1));
		final JSlider falseHoleSlider = new JSlider(0, 100, _falseHole);
		final Box falseHoleBox = UIUtils.createSpinnerSliderBox(
				falseHoleLabel, falseHoleSpinner, falseHoleSlider);
		final JCheckBox reviewFalseHoleCheckBox = new JCheckBox("確認", _reviewFalseHole);
		if (Nukimas.MACOSX) {
			reviewFalseHoleCheckBox.setAlignmentY(0.56f);
		}
		falseHoleBox.add(reviewFalseHoleCheckBox, falseHoleBox.getComponentCount() - 1);
		
		final JLabel bgDiffConstLabel = new JLabel("背景識別定数:");
		final JSpinner bgDiffConstSpinner = new JSpinner(
				new SpinnerNumberModel(_bgDiffConstant, 0, 10000, 1));
		final JSlider bgDiffConstSlider = new JSlider(0, 10000, _bgDiffConstant);
		final Box bgDiffConstBox = UIUtils.createSpinnerSliderBox(
				bgDiffConstLabel, bgDiffConstSpinner, bgDiffConstSlider);
		final JLabel bgDiffSum48Label = new JLabel("背景識別範囲:");
		final JComboBox bgDiffSum48Combo = new JComboBox(new String[] { "4ピクセル", "8ピクセル" });
		final Box bgDiffSum48Box = UIUtils.createComboBoxBox(
				bgDiffSum48Label, bgDiffSum48Combo);
		bgDiffSum48Combo.setSelectedIndex(_bgDiffSum4 ? 0 : 1);
		
		UIUtils.adjustLabelWidth(gaussBlendLabel, falseHoleLabel);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] { gaussBlendSpinner, falseHoleSpinner });
		UIUtils.setSliderWidth(100, gaussBlendSlider, falseHoleSlider);
		UIUtils.adjustLabelWidth(gaussRangeLabel, bgDiffConstLabel, bgDiffSum48Label);
		UIUtils.setSpinnerSize(75, 24, new JSpinner[] { gaussRangeSpinner, bgDiffConstSpinner });
		UIUtils.setSliderWidth(100, gaussRangeSlider, bgDiffConstSlider);

		final JCheckBox debugModeCheckBox = new JCheckBox(
				"内部データのトラックを生成", _debugMode);
		final Box debugModeBox = UIUtils.createCheckBoxBox(debugModeCheckBox);
		
		// Boxをまとめる
		final Box expertConfigBox = Box.createVerticalBox();
		expertConfigBox.add(gaussBlendBox);
		expertConfigBox.add(falseHoleBox);

		final Box debugConfigBox = Box.createVerticalBox();
		debugConfigBox.add(gaussRangeBox);
		debugConfigBox.add(bgDiffConstBox);
		debugConfigBox.add(Box.createRigidArea(new Dimension(0, 3)));
		debugConfigBox.add(bgDiffSum48Box);
		debugConfigBox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 4 : 2)));
		debugConfigBox.add(debugModeBox);
		
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 1 : 5)));
		vbox.add(keyFrameBox);
		vbox.add(Box.createRigidArea(new Dimension(0, 1)));
		vbox.add(colorDiffBox);
		vbox.add(edgeSensitivityBox);
		vbox.add(bgDiffBox);
		vbox.add(edgeShrinkBox);
		vbox.add(Box.createRigidArea(new Dimension(0, 2)));
		vbox.add(edgeSmoothingBox);
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 8 : 5)));
		vbox.add(new CollapsibleView("詳細設定", expertConfigBox));
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 9 : 7)));
		vbox.add(new CollapsibleView("デバッグ用", debugConfigBox));

		keyFrameButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFrame parent = (JFrame)SwingUtilities.getWindowAncestor((Component)e.getSource());
				showKeyFrameDialog(parent);
			}
		});
		
		reviewKeyFrameCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				final boolean review = e.getStateChange() == ItemEvent.SELECTED;
				if (review != _reviewKeyFrame) {
					_reviewKeyFrame = review;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		
		// Rounds the spinner value to tenths via the slider and writes it back, so the spinner
		// snaps to what will be stored. Only the slider listener updates the field.
		colorDiffSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double d = (Double)colorDiffSpinner.getValue();
				colorDiffSlider.setValue((int)Math.round(d * 10));
				colorDiffSpinner.setValue(colorDiffSlider.getValue() / 10.0);
			}
		});
		
		colorDiffSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = colorDiffSlider.getValue();
				// The equality check stops the slider and spinner listeners from re-triggering
				// each other, and it avoids repeated paramsChanged calls.
				if (value != _colorDiffThreshold) {
					_colorDiffThreshold = value;
					_dirty = true;
					colorDiffSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		
		// In integer pairs the spinner listener owns the field, and the slider listener only
		// forwards its value to the spinner.
		edgeSensitivitySpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer)edgeSensitivitySpinner.getValue();
				if (value != _edgeSensitivity) {
					_edgeSensitivity = value;
					_dirty = true;
					edgeSensitivitySlider.setValue(value);
					paramsChanged();
				}
			}
		});
		
		edgeSensitivitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = edgeSensitivitySlider.getValue();
				edgeSensitivitySpinner.setValue(value);
			}
		});

		bgDiffSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double d = (Double)bgDiffSpinner.getValue();
				bgDiffSlider.setValue((int)Math.round(d * 10));
				bgDiffSpinner.setValue(bgDiffSlider.getValue() / 10.0);
			}
		});
		
		bgDiffSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = bgDiffSlider.getValue();
				// The slider shows 1000 minus the threshold. Slider 250 stores threshold 750, and
				// slider 0 stores 1000, which turns background selection off.
				if (value != 1000 - _bgDiffThreshold) {
					_bgDiffThreshold = 1000 - value;
					_dirty = true;
					bgDiffSpinner.setValue(value / 10.0);
					paramsChanged();
				}
			}
		});
		
		edgeShrinkSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double d = (Double)edgeShrinkSpinner.getValue();
				edgeShrinkSlider.setValue((int)Math.round(d * 10));
				edgeShrinkSpinner.setValue(edgeShrinkSlider.getValue() / 10.0);
			}
		});
		
		edgeShrinkSlider.addChangeListener(new ChangeListener() {
			@Override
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
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _edgeSmoothing) {
					_edgeSmoothing = mode;
					_dirty = true;
					paramsChanged();
				}
			}
		});

		falseHoleSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer)falseHoleSpinner.getValue();
				if (value != _falseHole) {
					_falseHole = value;
					_dirty = true;
					falseHoleSlider.setValue(value);
					paramsChanged();
				}
			}
		});
		
		falseHoleSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = falseHoleSlider.getValue();
				falseHoleSpinner.setValue(value);
			}
		});
		
		reviewFalseHoleCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				final boolean review = e.getStateChange() == ItemEvent.SELECTED;
				if (review != _reviewFalseHole) {
					_reviewFalseHole = review;
					_dirty = true;
					paramsChanged();
				}
			}
		});

		gaussRangeSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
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
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = gaussRangeSlider.getValue();
				gaussRangeSpinner.setValue(value);
			}
		});

		gaussBlendSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double d = (Double)gaussBlendSpinner.getValue();
				gaussBlendSlider.setValue((int)Math.round(d * 10));
				gaussBlendSpinner.setValue(gaussBlendSlider.getValue() / 10.0);
			}
		});
		
		gaussBlendSlider.addChangeListener(new ChangeListener() {
			@Override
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
		
		reviewBgDiffCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean review = e.getStateChange() == ItemEvent.SELECTED;
				if (review != _reviewBgDiff) {
					_reviewBgDiff = review;
					_dirty = true;
					paramsChanged();
				}
			}
		});

		bgDiffConstSpinner.addChangeListener(new ChangeListener() {
			@Override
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
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = bgDiffConstSlider.getValue();
				bgDiffConstSpinner.setValue(value);
			}
		});

		bgDiffSum48Combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Combo boxes fire both deselection and selection events; only selection is
				// handled.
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
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _debugMode) {
					_debugMode = mode;
					_dirty = true;
					// Toggling debug mode adds or removes the extra tracks, so track info must be
					// revalidated.
					paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
				}
			}
		});

		return vbox;
	}

	/**
	 * Publishes the dialog before paramsChanged, so doFilter, which reads _keyFrameDialog, can
	 * hand it frames while the modal dialog is open.
	 */
	private void showKeyFrameDialog(JFrame parent) {
		_keyFrameDialog = new KeyFrameDialog(parent, _keyFrameSize, _keyFramePixels);
		paramsChanged();
		
		if (_keyFrameDialog.doModal()) {
			// Replaced under the same lock doFilter reads them with.
			synchronized (this) {
				_keyFrameSize = _keyFrameDialog.getKeyFrameSize();
				_keyFramePixels = _keyFrameDialog.getKeyFramePixels();
			}
			_keyFramePixelsGZ = null;	// GZ形式を無効化
			_dirty = true;
			paramsChanged();
		}
		
		// Cleared on both outcomes, so doFilter stops passing frames to the closed dialog.
		_keyFrameDialog = null;
	}
}
