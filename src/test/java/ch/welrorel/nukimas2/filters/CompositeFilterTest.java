package ch.welrorel.nukimas2.filters;

import static ch.welrorel.nukimas2.core.PipelineRun.pixels;
import static ch.welrorel.nukimas2.core.PipelineRun.run;
import static ch.welrorel.nukimas2.core.PipelineRun.set;
import static ch.welrorel.nukimas2.core.PipelineRun.sources;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas2.core.PipelineRun.MadeSource;

import org.junit.Test;

/**
 * The two-track filters (composite, track matte key) on made frames through Pipeline: the
 * second track is drawn onto the first.
 */
public class CompositeFilterTest {
	private static final int DST = 0xffc86432; // 200, 100, 50
	private static final int SRC = 0xff6496c8; // 100, 150, 200

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object constant(Class<?> c, String type, String name) throws Exception {
		return Enum.valueOf((Class) Class.forName(c.getName() + "$" + type), name);
	}

	private static int[] composite(String mode, int alpha, int[] dst, int[] src) throws Exception {
		MadeSource d = new MadeSource("d", dst.length, 1, dst), s = new MadeSource("s", src.length, 1, src);
		CompositeFilter f = set(new CompositeFilter(), "_blendMode", constant(CompositeFilter.class, "BlendMode", mode));
		return pixels(run(d, s, sources(set(f, "_alpha", alpha), d._id, s._id)), d._id);
	}

	/** Each blend mode of d = (200, 100, 50) and s = (100, 150, 200), both opaque. */
	@Test
	public void compositeDrawsTheSourceTrackByEachBlendMode() throws Exception {
		Object[][] modes = {
			{"Blend", 0xff6496c8}, // s
			{"Multiply", 0xff4e3b27}, // d * s / 255
			{"Screen", 0xffdebfd3}, // 255 - (255 - d)(255 - s) / 255
			{"ColorDodge", 0xfffff3e8}, // d * 255 / (255 - s)
			{"ColorBurn", 0xff730000}, // 255 - (255 - d) * 255 / s
			{"SoftLight", 0xffbf6f49}, // (1 - 2s)d^2 + 2sd on 0..1
			{"HardLight", 0xff9c7fa7}, // multiply below 128, screen above, both doubled
			{"GrainExtract", 0xffe44e00}, // d - s + 128
			{"GrainMerge", 0xffac7a7a}, // d + s - 128
			{"Add", 0xfffffafa}, // d + s
			{"Subtract", 0xff640000}, // d - s
			{"Difference", 0xff643296}, // |d - s|
			{"Darken", 0xff646432}, // min
			{"Lighten", 0xffc896c8}, // max
			{"Hue", 0xff327dc8}, // hue of s (210), saturation and value of d
			{"Saturation", 0xffc88564}, // saturation of s (0.5)
			{"Value", 0xffc86432}, // value of s (200) = value of d
			{"Color", 0xff6496c8}, // hue and saturation of s, value of d
			{"Exclusion", 0xff8f84ac}, // d + s - 2ds / 255
			{"Negation", 0xffd2fafa}, // 255 - |255 - d - s|
			{"Average", 0xff967d7d}, // (d + s) / 2
			{"Stencil", 0xffc86432}, // d, alpha d * s
			{"Silhouette", 0x00000000}, // d, alpha d * (1 - s)
			{"StencilLuma", 0x8cc86432}, // d, alpha d * luma(s) = 140
			{"SilhouetteLuma", 0x72c86432}, // d, alpha d * (1 - luma(s))
		};
		for (Object[] m : modes) {
			int got = composite((String) m[0], 1000, new int[] {DST}, new int[] {SRC})[0];
			for (int shift = 0; shift < 32; shift += 8) {
				assertEquals((String) m[0], ((Integer) m[1] >>> shift) & 0xff, (got >>> shift) & 0xff, 1);
			}
		}
	}

	@Test
	public void compositeOpacityAndAlphaMixWithTheDestination() throws Exception {
		// opacity 50.0 % of s over d: (d + s) / 2
		assertEquals(0xff967d7d, composite("Blend", 500, new int[] {DST}, new int[] {SRC})[0]);
		// a transparent source leaves d, grain merge at half source alpha mixes half way
		int[] got = composite("GrainMerge", 1000, new int[] {DST, DST}, new int[] {SRC & 0xffffff, SRC & 0x80ffffff});
		assertEquals(DST, got[0]);
		assertEquals(0xffb96f56, got[1]); // 0.502 * (172, 122, 122) + 0.498 * d
	}

	@Test
	public void compositeNeedsBothTracksOfOneSize() throws Exception {
		MadeSource d = new MadeSource("d", 1, 1, DST), s = new MadeSource("s", 2, 1, SRC, SRC);
		assertArrayEquals(new int[] {DST}, pixels(run(d, s, sources(new CompositeFilter(), d._id, s._id)), d._id));
		assertArrayEquals(new int[] {DST}, pixels(run(d, s, sources(new CompositeFilter(), d._id, null)), d._id));
	}

	private static int[] trackMatte(String type, boolean reverse) throws Exception {
		MadeSource d = new MadeSource("d", 3, 1, DST, DST, DST);
		MadeSource m = new MadeSource("m", 3, 1, 0xffffffff, 0x80808080, 0x00000000);
		TrackMatteKeyFilter f = set(new TrackMatteKeyFilter(), "_matteType",
				constant(TrackMatteKeyFilter.class, "MatteType", type));
		return pixels(run(d, m, sources(set(f, "_reverse", reverse), d._id, m._id)), d._id);
	}

	@Test
	public void trackMatteKeyTakesTheAlphaFromTheMatteTrack() throws Exception {
		int[] got = trackMatte("Alpha", false);
		assertEquals(DST, got[0]);
		assertEquals(0x80, got[1] >>> 24);
		assertEquals(0, got[2] >>> 24);
	}

	@Test
	public void trackMatteKeyReverseAndLuma() throws Exception {
		int[] got = trackMatte("Alpha", true);
		assertArrayEquals(new int[] {0, 0x7f, 0xff}, new int[] {got[0] >>> 24, got[1] >>> 24, got[2] >>> 24});
		assertEquals(DST, got[2]);
		// luma of the matte: 255, 128 * 128 / 255 = 64, 0; the colour stays
		assertArrayEquals(new int[] {DST, 0x40c86432, 0x00c86432}, trackMatte("Luma", false));
		assertArrayEquals(new int[] {0x00c86432, 0xbec86432, DST}, trackMatte("Luma", true));
	}
}
