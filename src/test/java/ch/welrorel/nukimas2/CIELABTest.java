/*
 * Checks the fixed-point sRGB-to-Lab conversion, whose int results are Lab values times one
 * million, against known colour pairs. It then checks that converting back gives the same packed
 * RGB over a sample of colours, and that lightness outside 0 to 100 clips to white or black.
 */
package ch.welrorel.nukimas2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CIELABTest {
	private static final int TOLERANCE = 1000; // 0.001 in Lab units

	private static void assertLab(int rgb, double L, double a, double b) {
		int[] lab = new int[3];
		CIELAB.sRGBToLab_fast(rgb, lab);
		// White's L of 100.0 is expected as 100000000, within 1000 either way.
		assertEquals(L * 1e6, lab[0], TOLERANCE);
		assertEquals(a * 1e6, lab[1], TOLERANCE);
		assertEquals(b * 1e6, lab[2], TOLERANCE);
	}

	@Test
	public void knownPairsInMillionths() {
		assertLab(0xffffff, 100.0, 0.0, 0.0);
		assertLab(0x000000, 0.0, 0.0, 0.0);
		assertLab(0xff000000 | 0x808080, 53.585, 0.0, 0.0); // alpha ignored
		assertLab(0xff0000, 53.2408, 80.0925, 67.2032);
		assertLab(0x00ff00, 87.7347, -86.1827, 83.1793);
		assertLab(0x0000ff, 32.2970, 79.1875, -107.8602);
	}

	@Test
	public void roundTripAndGamutClip() {
		int[] lab = new int[3];
		// Stepping by 0x010305 visits 254 colours, and each step changes all three channels.
		for (int rgb = 0; rgb < 0x1000000; rgb += 0x010305) {
			CIELAB.sRGBToLab_fast(rgb, lab);
			assertEquals(rgb, CIELAB.sRGBFromLab_fast(lab[0], lab[1], lab[2]));
		}
		// Beyond the gamut each channel is clipped, and no alpha bits are set.
		assertEquals(0xffffff, CIELAB.sRGBFromLab_fast(150000000, 0, 0));
		assertEquals(0x000000, CIELAB.sRGBFromLab_fast(-10000000, 0, 0));
	}
}
