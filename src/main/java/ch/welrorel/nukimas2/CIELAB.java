package ch.welrorel.nukimas2;

/**
 * sRGB (D65) to and from CIE L*a*b* in fixed point. One Lab unit is SCALE, so L* runs from 0 to
 * 100 * SCALE and a squared distance divided by SCALE * SCALE is in squared ΔE units.
 */
public class CIELAB {
    public static final int SCALE = 1000000;
    public static final double SCALE_D = 1000000.0;

    // sRGB primaries to XYZ, D65
    private static final double[] RGB_TO_XYZ = {
        0.4124564, 0.3575761, 0.1804375,
        0.2126729, 0.7151522, 0.0721750,
        0.0193339, 0.1191920, 0.9503041,
    };
    private static final double[] XYZ_TO_RGB = {
         3.2404542, -1.5371385, -0.4985314,
        -0.9692660,  1.8760108,  0.0415560,
         0.0556434, -0.2040259,  1.0572252,
    };
    // The white point is taken as the matrix's image of RGB white, so white has a* = b* = 0.
    private static final double XN = RGB_TO_XYZ[0] + RGB_TO_XYZ[1] + RGB_TO_XYZ[2];
    private static final double YN = RGB_TO_XYZ[3] + RGB_TO_XYZ[4] + RGB_TO_XYZ[5];
    private static final double ZN = RGB_TO_XYZ[6] + RGB_TO_XYZ[7] + RGB_TO_XYZ[8];

    private static final double EPSILON = 216.0 / 24389.0; // (6/29)^3
    private static final double KAPPA = 24389.0 / 27.0;

    /** Linear light of each 8-bit sRGB value. */
    private static final double[] LINEAR = new double[256];
    /** Linear light halfway between 8-bit values v and v+1, for rounding back to 8 bits. */
    private static final double[] LINEAR_MID = new double[255];

    /** f(t) at steps of 1/F_STEPS over 0..1, read with linear interpolation. */
    private static final int F_STEPS = 16384;
    private static final double[] F_TABLE = new double[F_STEPS + 2];

    static {
        for (int i = 0; i < F_TABLE.length; i++)
            F_TABLE[i] = f(i / (double) F_STEPS);
        for (int v = 0; v < 256; v++)
            LINEAR[v] = toLinear(v / 255.0);
        for (int v = 0; v < 255; v++)
            LINEAR_MID[v] = toLinear((v + 0.5) / 255.0);
    }

    private static double toLinear(double c) {
        return (c <= 0.04045) ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return (t > EPSILON) ? Math.cbrt(t) : (KAPPA * t + 16.0) / 116.0;
    }

    /** f by the table; t is from 0 to 1, a rounding step over 1 included. */
    private static double fFast(double t) {
        double x = t * F_STEPS;
        int i = Math.min((int) x, F_STEPS);
        return F_TABLE[i] + (F_TABLE[i + 1] - F_TABLE[i]) * (x - i);
    }

    private static double fInv(double t) {
        double t3 = t * t * t;
        return (t3 > EPSILON) ? t3 : (116.0 * t - 16.0) / KAPPA;
    }

    /** Linear light to the nearest 8-bit sRGB value (clipped to 0..255). */
    private static int fromLinear(double c) {
        int lo = 0, hi = 255;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (c < LINEAR_MID[mid])
                hi = mid;
            else
                lo = mid + 1;
        }
        return lo;
    }

    /**
     * Packed 0xRRGGBB to L*, a*, b* times SCALE. Bits above 23, such as alpha, are dropped.
     */
    public static void sRGBToLab_fast(int rgb, int[] lab) {
        double r = LINEAR[(rgb >> 16) & 0xff];
        double g = LINEAR[(rgb >> 8) & 0xff];
        double b = LINEAR[rgb & 0xff];
        double fx = fFast((RGB_TO_XYZ[0] * r + RGB_TO_XYZ[1] * g + RGB_TO_XYZ[2] * b) / XN);
        double fy = fFast((RGB_TO_XYZ[3] * r + RGB_TO_XYZ[4] * g + RGB_TO_XYZ[5] * b) / YN);
        double fz = fFast((RGB_TO_XYZ[6] * r + RGB_TO_XYZ[7] * g + RGB_TO_XYZ[8] * b) / ZN);
        lab[0] = (int) Math.round((116.0 * fy - 16.0) * SCALE_D);
        lab[1] = (int) Math.round(500.0 * (fx - fy) * SCALE_D);
        lab[2] = (int) Math.round(200.0 * (fy - fz) * SCALE_D);
    }

    /**
     * L*, a*, b* times SCALE to packed 0xRRGGBB with no alpha bits. Colours outside the sRGB
     * gamut are clipped per channel.
     */
    public static int sRGBFromLab_fast(int L, int a, int b) {
        double fy = (L / SCALE_D + 16.0) / 116.0;
        double fx = fy + a / SCALE_D / 500.0;
        double fz = fy - b / SCALE_D / 200.0;
        double x = XN * fInv(fx);
        double y = YN * fInv(fy);
        double z = ZN * fInv(fz);
        int rr = fromLinear(XYZ_TO_RGB[0] * x + XYZ_TO_RGB[1] * y + XYZ_TO_RGB[2] * z);
        int gg = fromLinear(XYZ_TO_RGB[3] * x + XYZ_TO_RGB[4] * y + XYZ_TO_RGB[5] * z);
        int bb = fromLinear(XYZ_TO_RGB[6] * x + XYZ_TO_RGB[7] * y + XYZ_TO_RGB[8] * z);
        return rr << 16 | gg << 8 | bb;
    }
}
