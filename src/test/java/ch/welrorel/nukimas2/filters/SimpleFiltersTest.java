package ch.welrorel.nukimas2.filters;

import static ch.welrorel.nukimas2.core.PipelineRun.pixels;
import static ch.welrorel.nukimas2.core.PipelineRun.run;
import static ch.welrorel.nukimas2.core.PipelineRun.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.PipelineRun.MadeSource;
import ch.welrorel.nukimas2.core.Project;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The one-track filters on made frames, run through Pipeline after a made source track.
 */
public class SimpleFiltersTest {
	private static final int A = 0xff112233, B = 0xff445566, C = 0xff778899, D = 0xffaabbcc;

	@Test
	public void flipVerticalSwapsRows() {
		MadeSource s = new MadeSource("s", 2, 3, A, B, C, D, A, C);
		assertArrayEquals(new int[] {A, C, C, D, A, B}, pixels(run(s, new FlipVerticalFilter()), s._id));
	}

	@Test
	public void flipHorizontalMirrorsEachRow() {
		MadeSource s = new MadeSource("s", 3, 2, A, B, C, D, A, B);
		assertArrayEquals(new int[] {C, B, A, B, A, D}, pixels(run(s, new FlipHorizontalFilter()), s._id));
	}

	@Test
	public void cropClearsAlphaOutsideTheMarginsOrFillsInsideWhenInverse() {
		int[] frame = new int[12];
		Arrays.fill(frame, A);
		MadeSource s = new MadeSource("s", 4, 3, frame);
		CropFilter crop = set(set(set(new CropFilter(), "_left", 1), "_top", 1), "_right", 2);
		int o = A & 0xffffff;
		assertArrayEquals(new int[] {o, o, o, o, o, A, o, o, o, A, o, o}, pixels(run(s, crop), s._id));

		set(set(set(crop, "_inverse", true), "_opaque", true), "_color", 0x0000ff);
		int f = 0xff0000ff;
		assertArrayEquals(new int[] {A, A, A, A, A, f, A, A, A, f, A, A}, pixels(run(s, crop), s._id));
	}

	@Test
	public void cropMarginsBeyondTheFrameClampToIt() {
		MadeSource s = new MadeSource("s", 2, 1, A, B);
		CropFilter crop = set(set(new CropFilter(), "_left", 5), "_bottom", 9);
		assertArrayEquals(new int[] {A & 0xffffff, B & 0xffffff}, pixels(run(s, crop), s._id));
	}

	@Test
	public void alphaBinarizationClearsBelowThresholdAndFlattensTheRestOntoTheBlendColour() {
		MadeSource s = new MadeSource("s", 3, 1, 0x7fff0000, 0x80ff0000, A);
		AlphaBinarizationFilter f = set(set(new AlphaBinarizationFilter(), "_threshold", 128), "_blendColor", 0x0000ff);
		// 0xff * 128 / 255 = 128 red, 0xff * 127 / 255 = 127 blue
		assertArrayEquals(new int[] {0x00ff0000, 0xff80007f, A}, pixels(run(s, f), s._id));
	}

	@Test
	public void alphaBinarizationThresholdEdges() {
		// threshold 0 clears nothing, the default 1 clears only alpha 0
		MadeSource s = new MadeSource("s", 2, 1, 0x00ff0000, 0x01ff0000);
		assertArrayEquals(new int[] {0xff000000, 0xff010000},
				pixels(run(s, set(new AlphaBinarizationFilter(), "_threshold", 0)), s._id));
		assertArrayEquals(new int[] {0x00ff0000, 0xff010000}, pixels(run(s, new AlphaBinarizationFilter()), s._id));
	}

	@Test
	public void backgroundColourShowsThroughByAlpha() {
		MadeSource s = new MadeSource("s", 3, 1, 0x00ff0000, 0x80ff0000, A);
		// default blue; half red over blue gives 128 red and 127 blue
		assertArrayEquals(new int[] {0xff0000ff, 0xff80007f, A}, pixels(run(s, new BackgroundColorFilter()), s._id));
	}

	@Test
	public void maskOnlyShowsAlphaAsGrey() {
		MadeSource s = new MadeSource("s", 2, 1, 0x40ff0000, A);
		assertArrayEquals(new int[] {0xff404040, 0xffffffff}, pixels(run(s, new MaskOnlyFilter()), s._id));
		assertArrayEquals(new int[] {0xffbfbfbf, 0xff000000},
				pixels(run(s, set(new MaskOnlyFilter(), "_reverse", true)), s._id));
	}

	@Test
	public void trackDuplicateAddsNamedCopies() {
		MadeSource s = new MadeSource("s", 2, 1, A, B);
		DupTrackFilter dup = set(new DupTrackFilter(), "_numDuplication", 2);
		Project project = new Project("p");
		project.setFilters(Arrays.asList(s, dup));
		assertEquals(Arrays.asList("s", "s (1)", "s (2)"), project.getFinalTrackInfo().getNameList());

		List<Frame> frames = run(s, dup);
		assertEquals(project.getFinalTrackInfo().getIdList().get(2), frames.get(2).getTrackId());
		for (Frame f : frames) {
			assertArrayEquals(new int[] {A, B}, f.getPixels());
		}
	}

	@Test
	public void trackDuplicateCopiesDoNotSharePixels() throws Exception {
		MadeSource s = new MadeSource("s", 1, 1, A);
		DupTrackFilter dup = new DupTrackFilter();
		new Project("p").setFilters(Arrays.asList(s, dup));
		FrameSet fs = new FrameSet(0);
		s.doFilter(fs);
		dup.doFilter(fs);
		assertNotSame(fs.getFrames().get(0).getPixels(), fs.getFrames().get(1).getPixels());
	}

	/** A column at x 2, rows 1 to 6, of an 5x8 frame; row 6 is the lowest opaque row. */
	private static MadeSource column() {
		int[] frame = new int[40];
		for (int y = 1; y <= 6; y++) {
			frame[y * 5 + 2] = 0xffff0000;
		}
		return new MadeSource("s", 5, 8, frame);
	}

	private static int[] alphaRow(int[] pixels, int y) {
		int[] alpha = new int[5];
		for (int x = 0; x < 5; x++) {
			alpha[x] = pixels[y * 5 + x] >>> 24;
		}
		return alpha;
	}

	private static int[] alphaColumn(int[] pixels, int x) {
		int[] alpha = new int[8];
		for (int y = 0; y < 8; y++) {
			alpha[y] = pixels[y * 5 + x] >>> 24;
		}
		return alpha;
	}

	@Test
	public void pseudoShadowSquashesTheAlphaTowardsTheLowestRowInBlack() {
		MadeSource s = column();
		int[] out = pixels(run(s, set(new PseudoShadowFilter(), "_scale", 50)), s._id);
		// rows 1..6 (6 rows) become 3 rows ending on row 6: rows 3.5 to 6.5
		assertArrayEquals(new int[] {0, 0, 0, 128, 255, 255, 128, 0}, alphaColumn(out, 2));
		for (int p : out) {
			assertEquals(0, p & 0xffffff);
		}
	}

	@Test
	public void pseudoShadowRules() {
		MadeSource s = column();
		// 45 degrees leans the shadow right, one column per row of height at length 141 (141 *
		// cos 45 = 1), and keeps row 6 where it was (split half and half by the shear of the row)
		int[] out = pixels(run(s, set(set(new PseudoShadowFilter(), "_degree", 45), "_scale", 141)), s._id);
		assertArrayEquals(new int[] {0, 127, 128, 0, 0}, alphaRow(out, 6));
		assertArrayEquals(new int[] {0, 0, 0, 127, 128}, alphaRow(out, 4));
		// length 0 and 90 degrees leave nothing
		assertArrayEquals(new int[40], pixels(run(s, set(new PseudoShadowFilter(), "_scale", 0)), s._id));
		assertArrayEquals(new int[40], pixels(run(s, set(new PseudoShadowFilter(), "_degree", -90)), s._id));
		// blur 1: weights 10000 and 3246 spread alpha sideways, 255 * 3246 / 16492 = 50
		out = pixels(run(s, set(new PseudoShadowFilter(), "_blur", 1)), s._id);
		assertEquals(154, out[4 * 5 + 2] >>> 24);
		assertEquals(50, out[4 * 5 + 1] >>> 24);
		assertEquals(0, out[4 * 5] >>> 24);
	}

	/** A 5x5 frame: two black columns on the left, grey right of them. */
	private static MadeSource step(int grey) {
		int[] frame = new int[25];
		for (int i = 0; i < 25; i++) {
			frame[i] = i % 5 < 2 ? 0xff000000 : grey;
		}
		return new MadeSource("s", 5, 5, frame);
	}

	private static Object algorithm(String name) throws Exception {
		@SuppressWarnings({"unchecked", "rawtypes"})
		Object a = Enum.valueOf((Class) Class.forName(EdgeDetectFilter.class.getName() + "$Algorithm"), name);
		return a;
	}

	@Test
	public void edgeDetectMarksTheStepWithTheGainOfItsAmount() throws Exception {
		MadeSource s = step(0xffffffff);
		// Sobel of a full step is 1020, clipped to 255; amount 0 gives a gain of tan(pi/6)
		EdgeDetectFilter f = set(set(new EdgeDetectFilter(), "_algorithm", algorithm("Sobel")), "_amount", 0);
		int[] out = pixels(run(s, f), s._id);
		int e = 0xff939393;
		int k = 0xff000000;
		assertArrayEquals(new int[] {k, k, k, k, k, k, e, e, k, k}, Arrays.copyOf(out, 10));
	}

	@Test
	public void edgeDetectAlgorithmsCutoffAndInvert() throws Exception {
		// Sobel of a step of 32 is 128; amount 50 gives a gain of tan(7pi/24), 128 -> 167
		MadeSource s = step(0xff202020);
		EdgeDetectFilter f = set(new EdgeDetectFilter(), "_algorithm", algorithm("Sobel"));
		assertEquals(167, pixels(run(s, f), s._id)[7] & 0xff);
		// the cutoff is compared before the gain, invert comes last
		set(set(f, "_cutoff", 128), "_invert", true);
		assertEquals(255 - 167, pixels(run(s, f), s._id)[7] & 0xff);
		set(f, "_cutoff", 129);
		assertEquals(255, pixels(run(s, f), s._id)[7] & 0xff);
		// Prewitt takes the strongest of its eight directions: 3 * 32 = 96 -> 125
		f = set(new EdgeDetectFilter(), "_algorithm", algorithm("Prewitt"));
		assertEquals(125, pixels(run(s, f), s._id)[7] & 0xff);
		// Laplace at amount 100 (gain 2 and above) turns every non-zero edge to 255
		int[] out = pixels(run(s, set(new EdgeDetectFilter(), "_amount", 100)), s._id);
		assertEquals(0xffffffff, out[6]);
		assertEquals(0xff000000, out[8]);
	}

	/** A 9x3 frame: blobs at x 0-1 and x 5-7 (and x 3 with trio), a one-pixel blob at (3, 1). */
	private static MadeSource people(boolean trio) {
		int[] frame = new int[27];
		for (int y = 0; y < 3; y++) {
			frame[y * 9] = frame[y * 9 + 1] = A;
			frame[y * 9 + 5] = frame[y * 9 + 6] = frame[y * 9 + 7] = B;
			if (trio) {
				frame[y * 9 + 3] = C;
			}
		}
		if (!trio) {
			frame[9 + 3] = D;
		}
		return new MadeSource("s", 9, 3, frame);
	}

	private static String figures(int[] pixels, int y) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 9; x++) {
			sb.append(pixels[y * 9 + x] >>> 24 == 0 ? '.' : '#');
		}
		return sb.toString();
	}

	@Test
	public void selectFromDuoKeepsTheChosenPersonAndDropsSmallBlobs() {
		MadeSource s = people(false);
		int[] out = pixels(run(s, set(new SelectFromDuoTrio(), "_selectLeft", false)), s._id);
		assertEquals(".....###.", figures(out, 1));
		assertEquals(A & 0xffffff, out[9]);
	}

	@Test
	public void selectFromDuoTrioRules() {
		// trio: the centre is the middle blob by left edge
		MadeSource s = people(true);
		SelectFromDuoTrio f = set(set(set(new SelectFromDuoTrio(), "_duo", false), "_selectCenter", true), "_selectRight", false);
		assertEquals("##.#.....", figures(pixels(run(s, f), s._id), 0));
		// three blobs in duo mode: the frame is left as it is
		assertEquals("##.#.###.", figures(pixels(run(s, set(new SelectFromDuoTrio(), "_selectLeft", false)), s._id), 0));
		// debug mode adds a track with the unfiltered frame and a red box round each blob
		f = set(new SelectFromDuoTrio(), "_debugMode", true);
		Project project = new Project("p");
		project.setFilters(Arrays.asList(s = people(false), f));
		assertEquals(2, project.getFinalTrackInfo().getTrackCount());
		List<Frame> frames = run(s, f);
		assertEquals(2, frames.size());
		int[] debug = frames.get(1).getPixels();
		assertEquals(0xffff0000, debug[2]);
		assertEquals(A, debug[9 + 1]);
	}
}
