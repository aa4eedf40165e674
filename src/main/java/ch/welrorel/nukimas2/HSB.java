/*
 * Converts 8-bit RGB to HSB in integer fixed point and compares the result and its speed with
 * java.awt.Color.RGBtoHSB. Hue is stored in degrees times SCALE, and saturation and brightness in
 * percent times SCALE. main takes either three channel values, printing both conversions side by
 * side, or an optional sample count for the timing run in benchmark.
 */
package ch.welrorel.nukimas2;

import java.awt.Color;
import java.util.Random;

public class HSB {
    public static final int SCALE = 10000;
    public static final double SCALE_D = 10000.0;
    
    /**
     * Writes H, S and B into hsb[0..2], so the caller must supply an array of at least three ints.
     * Integer division truncates each value. The largest intermediate, SCALE*100*255, is
     * 255,000,000, which still fits in an int.
     */
    public static void RGBtoHSB_fast(int r, int g, int b, int[] hsb) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int dm = max - min; // HSVのVmax-Vmin
        
        // Pure red (255,0,0) gives 255*10000*100/255 = 1000000, which is 100.0 percent once
        // divided by SCALE.
        hsb[2] = max * SCALE * 100 / 255; // V (HSBのB)
        
        if (dm == 0) { // ネズミ色or白or黒
            hsb[0] = 0;
            hsb[1] = 0;
            return;
        }
        
        // dm is nonzero here, so max is at least 1 and the division cannot fail.
        hsb[1] = SCALE * 100 * dm / max; // HSVのS
        
        // Ties go to red first, then green. Example: (0,255,0) gives 0 + 120*SCALE = 1200000,
        // which is 120 degrees.
        int h = (max == r)
                ? SCALE * 60 * (g - b) / dm
                : (max == g)
                    ? SCALE * 60 * (b - r) / dm +120 * SCALE // HSVのH
                    : SCALE * 60 * (r - g) / dm + 240 * SCALE;
        
        // Only the red branch can leave the range 0 to 360 degrees. Example: (255,0,255) gives
        // -600000, and adding 3600000 yields 3000000, which is 300 degrees.
        hsb[0] = (h >= SCALE * 360)
                ? h - 360 * SCALE
                : (h < 0)
                    ? h + 360 * SCALE
                    : h;
    }
    
    public static void RGBtoHSB_fast(int rgb, int[] hsb) {
        // Unpacks 0xRRGGBB; any bits above bit 23, such as alpha, are masked away.
        RGBtoHSB_fast((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);
    }

    public static void main(String[] args) {
        if (args.length == 3) {
            int r = Integer.parseInt(args[0]) & 0xff,
                g = Integer.parseInt(args[1]) & 0xff,
                b = Integer.parseInt(args[2]) & 0xff;
            int[] hsb_i = new int[3];
            RGBtoHSB_fast(r, g, b, hsb_i);
            System.out.printf("fast: H=%f, S=%f, B=%f%n",
                    hsb_i[0]/SCALE_D, hsb_i[1]/SCALE_D, hsb_i[2]/SCALE_D);
            float[] hsb_f = new float[3];
            Color.RGBtoHSB(r, g, b, hsb_f);
            System.out.printf("orig: H=%f, S=%f, B=%f%n",
                    hsb_f[0]*360, hsb_f[1]*100, hsb_f[2]*100);
        } else {
            int n = 100000;
            if (args.length > 0) {
                // A first argument that is not a number leaves the default of 100000 samples.
                try { n = Integer.parseInt(args[0]); }
                catch (NumberFormatException ex) {}
            }
            benchmark(n);
        }
    }

    private static void benchmark(int n) {
        int[] r = new int[n];
        int[] g = new int[n];
        int[] b = new int[n];
        int[] hsb_i = new int[3];
        float[] hsb_f = new float[3];
        
        // first set random
        Random random = new Random();
        for (int i = 0; i < n; i++) {
            r[i] = random.nextInt(256);
            g[i] = random.nextInt(256);
            b[i] = random.nextInt(256);
        }
        
        // fast version
        long start = System.currentTimeMillis();        
        // Both loops convert the same random colours into one reused output array, so neither
        // timing includes allocating results.
        for (int i = 0; i < n; i++)
            RGBtoHSB_fast(r[i], g[i], b[i], hsb_i);
        System.out.printf("fast: %d ms%n", System.currentTimeMillis() - start);

        // orig version
        start = System.currentTimeMillis();
        for (int i = 0; i < n; i++)
            Color.RGBtoHSB(r[i], g[i], b[i], hsb_f);
        System.out.printf("orig: %d ms%n", System.currentTimeMillis() - start);
    }
}
