package ch.welrorel.nukimas2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

/**
 * HSB's command line (r g b, or a count) and the fixed-point conversion it compares.
 */
public class HSBTest {

	private static String[] main(String... args) {
		PrintStream out = System.out;
		Locale locale = Locale.getDefault();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Locale.setDefault(Locale.ROOT);
			System.setOut(new PrintStream(bytes, true));
			HSB.main(args);
		} finally {
			System.setOut(out);
			Locale.setDefault(locale);
		}
		return bytes.toString().split("\\r?\\n");
	}

	@Test
	public void mainComparesWithJavaAwtColor() {
		assertArrayEquals(new String[] {
				"fast: H=300.000000, S=100.000000, B=100.000000",
				"orig: H=300.000000, S=100.000000, B=100.000000"}, main("255", "0", "511"));
	}

	@Test
	public void mainWithACountTimesBothConversions() {
		String[] lines = main("1000");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("fast: \\d+ ms"));
		assertTrue(lines[1], lines[1].matches("orig: \\d+ ms"));
	}

	@Test
	public void fastConversionRules() {
		int[] hsb = new int[3];
		// ties go to red, then green; blue is 240 degrees
		HSB.RGBtoHSB_fast(0xff0000ff, hsb);
		assertArrayEquals(new int[] {240 * HSB.SCALE, 100 * HSB.SCALE, 100 * HSB.SCALE}, hsb);
		HSB.RGBtoHSB_fast(255, 255, 0, hsb);
		assertEquals(60 * HSB.SCALE, hsb[0]);
		// grey has no hue and no saturation; 128 / 255 is 50.196 %
		HSB.RGBtoHSB_fast(128, 128, 128, hsb);
		assertArrayEquals(new int[] {0, 0, 501960}, hsb);
		// black: no division by zero
		HSB.RGBtoHSB_fast(0, 0, 0, hsb);
		assertArrayEquals(new int[] {0, 0, 0}, hsb);
	}
}
