// Stand-in for QuickTime for Java's quicktime.util.QTUtils (host API not available on this machine).
package quicktime.util;

public final class QTUtils {
    /** The stand-in keeps no native memory to give back. */
    public static void reclaimMemory() {
    }

    /** Four characters to the big-endian int QuickTime uses, e.g. "vide" to 1986618469. */
    public static int toOSType(String s) {
        int type = 0;
        for (int i = 0; i < 4; i++) {
            type = (type << 8) | (s.charAt(i) & 0xff);
        }
        return type;
    }

    public static String fromOSType(int type) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char)((type >>> (24 - i * 8)) & 0xff);
        }
        return new String(chars);
    }

    /** To 16.16 fixed point. */
    public static int X2Fix(float x) {
        return Math.round(x * 65536f);
    }

    public static float Fix2X(int fixed) {
        return fixed / 65536f;
    }

    private QTUtils() {}
}
