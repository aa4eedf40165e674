/*
 * Compares SingleSource765KeyFilter.gaussianBlur with its private javaGaussianBlur, which is
 * called by reflection, on the same seeded frame of transparent, half-opaque and opaque pixels.
 * Each comparison builds the frame twice from seed 765, so both runs start from identical pixels.
 * Further tests cover range 0, an empty clip, the GPU path and exceptions thrown by CUDA and ATI
 * Stream tasks. The GPU tests run only when java.library.path names the matching native directory,
 * and the GPGPU preference is restored after every test.
 */
package ch.welrorel.nukimas2.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.nukimas2.core.Preferences;
import ch.welrorel.nukimas2.gpgpu.ATIStream;
import ch.welrorel.nukimas2.gpgpu.Cuda;

import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * 765 キーフィルタのガウスブラー: ネイティブ (CPU と CUDA の代用品) と Java 版が同じピクセルを返すこと。
 */
public class GaussianBlurTest {
	private static final int WIDTH = 48;
	private static final int HEIGHT = 36;
	private static final int KEY_COLOR = 0x204060;

	/**
	 * The setting is read when the test instance is created, before a test changes it, so
	 * restoreGPGPU can put it back.
	 */
	private final boolean _gpgpu = Preferences.getGPGPU();

	@After
	public void restoreGPGPU() {
		Preferences.setGPGPU(_gpgpu);
	}

	/** 透明、半透明、不透明の混じったフレーム */
	private static int[] makeFrame() {
		Random random = new Random(765);
		int[] alphas = {0, 0x80, 0xff};
		int[] pixels = new int[WIDTH * HEIGHT];
		for (int p = 0; p < pixels.length; p++) {
			pixels[p] = alphas[random.nextInt(3)] << 24 | random.nextInt(0x1000000);
		}
		return pixels;
	}

	/** gaussianBlur と同じテーブルと境界で javaGaussianBlur を呼ぶ */
	private static int[] javaBlur(Rectangle clip, int range, int blend) throws Exception {
		// Sigma is range / 1.5 and the weights are scaled by 10000 and truncated; for example,
		// range 3 gives variance 4 and weights 10000, 8824, 6065 and 3246 for i from 0 to 3.
		double variance = (range / 1.5) * (range / 1.5);
		int[] gaussTable = new int[range * 2 + 1];
		for (int i = 0; i <= range; i++) {
			// The table is symmetric around index range, and each step fills both sides at once.
			gaussTable[range + i] = gaussTable[range - i] = (int) (Math.exp(-i*i / (2.0 * variance)) * 10000);
		}
		Method method = SingleSource765KeyFilter.class.getDeclaredMethod("javaGaussianBlur",
				int.class, int[].class, int[].class, int[].class, int.class, int.class,
				int.class, int.class, int.class, int.class, int.class, int.class);
		method.setAccessible(true);
		int[] pixels = makeFrame();
		// After the scratch array come the width and height, then the clip as top, left, bottom =
		// y + height and right = x + width.
		method.invoke(null, range, gaussTable, pixels, new int[pixels.length], WIDTH, HEIGHT,
				clip.y, clip.x, clip.y + clip.height, clip.x + clip.width, KEY_COLOR, blend);
		return pixels;
	}

	private static void assertSameAsJava(Rectangle clip, int range, int blend) throws Exception {
		int[] pixels = makeFrame();
		SingleSource765KeyFilter.gaussianBlur(pixels, WIDTH, HEIGHT, clip, KEY_COLOR, range, blend);
		assertArrayEquals(javaBlur(clip, range, blend), pixels);
	}

	@Test
	public void nativeBlurGivesJavaPixels() throws Exception {
		// With GPGPU off, gaussianBlur takes the non-GPU native path.
		Preferences.setGPGPU(false);
		// クリップ領域が左端と下端に接し、ガウス領域がフレームの端で切れる
		assertSameAsJava(new Rectangle(0, 20, 30, 16), 6, 700);
		assertSameAsJava(new Rectangle(10, 5, 25, 20), 3, 1000);
	}

	@Test
	public void range0FillsKeyColorInsideClip() {
		int[] pixels = makeFrame();
		int[] before = pixels.clone();
		Rectangle clip = new Rectangle(5, 5, 20, 10);
		SingleSource765KeyFilter.gaussianBlur(pixels, WIDTH, HEIGHT, clip, KEY_COLOR, 0, 500);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int p = y*WIDTH + x;
				// With range 0, every pixel inside the clip that is not fully opaque becomes the
				// opaque key colour; every other pixel, inside or outside the clip, is expected to
				// be 0.
				boolean fill = clip.contains(x, y) && before[p] >>> 24 != 0xff;
				assertEquals(fill ? 0xff000000 | KEY_COLOR : 0, pixels[p]);
			}
		}
	}

	@Test
	public void emptyClipLeavesPixels() {
		int[] pixels = makeFrame();
		SingleSource765KeyFilter.gaussianBlur(pixels, WIDTH, HEIGHT, new Rectangle(5, 5, 0, 10), KEY_COLOR, 4, 500);
		// A clip of width 0 must leave the frame exactly as it was made.
		assertArrayEquals(makeFrame(), pixels);
	}

	/** F25: GPU 支援を選ぶと CUDA (の代用品) でぼかし、同じピクセルになる */
	@Test
	public void gpuAssistGivesJavaPixels() throws Exception {
		// ライブラリパスに CUDA の代用品 (target/native-cuda) があるときだけ
		Assume.assumeTrue(System.getProperty("java.library.path").contains("native-cuda"));
		// The library path check alone does not show that CUDA loaded, so this assertion fails
		// before any pixels are compared if it did not.
		assertTrue(Cuda.isAvailable());
		Preferences.setGPGPU(true);
		assertSameAsJava(new Rectangle(4, 3, 40, 30), 5, 800);
	}

	/** F25: 失敗した GPU のタスクの例外は、待っている呼び出し元に届く */
	@Test
	public void gpuTaskFailureReachesTheCaller() throws Exception {
		// ライブラリパスに CUDA と ATI Stream の代用品があるときだけ
		Assume.assumeTrue(System.getProperty("java.library.path").contains("native-atistream"));
		final RuntimeException failure = new IllegalStateException("made to fail");
		Runnable failing = new Runnable() {
			public void run() {
				throw failure;
			}
		};
		try {
			// invokeAndWait must rethrow the very exception the task threw, which assertSame
			// checks; fail is reached only if the call returns normally, and its AssertionError is
			// not caught by the IllegalStateException handler.
			Cuda.invokeAndWait(failing);
			fail("CUDA task failed silently");
		} catch (IllegalStateException e) {
			assertSame(failure, e);
		}
		try {
			ATIStream.invokeAndWait(failing);
			fail("ATI Stream task failed silently");
		} catch (IllegalStateException e) {
			assertSame(failure, e);
		}
	}
}
