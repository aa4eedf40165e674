// Stand-in for QuickTime for Java's quicktime.util.EndianOrder (host API not available on this machine).
package quicktime.util;

public final class EndianOrder {
    public static boolean isNativeLittleEndian() {
        throw new UnsupportedOperationException();
    }

    public static short flipNativeToBigEndian16(short s) {
        throw new UnsupportedOperationException();
    }

    public static int flipNativeToBigEndian32(int i) {
        throw new UnsupportedOperationException();
    }

    private EndianOrder() {}
}
