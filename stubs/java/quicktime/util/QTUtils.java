// Stand-in for QuickTime for Java's quicktime.util.QTUtils (host API not available on this machine).
package quicktime.util;

public final class QTUtils {
    public static void reclaimMemory() {
    }

    public static int toOSType(String s) {
        throw new UnsupportedOperationException();
    }

    public static String fromOSType(int type) {
        throw new UnsupportedOperationException();
    }

    public static int X2Fix(float x) {
        throw new UnsupportedOperationException();
    }

    public static float Fix2X(int fixed) {
        throw new UnsupportedOperationException();
    }

    private QTUtils() {}
}
