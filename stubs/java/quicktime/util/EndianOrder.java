// Stand-in for QuickTime for Java's quicktime.util.EndianOrder (host API not available on this machine).
package quicktime.util;

import java.nio.ByteOrder;

public final class EndianOrder {
    private static final boolean LITTLE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    public static boolean isNativeLittleEndian() {
        return LITTLE;
    }

    public static short flipNativeToBigEndian16(short s) {
        return LITTLE ? Short.reverseBytes(s) : s;
    }

    public static int flipNativeToBigEndian32(int i) {
        return LITTLE ? Integer.reverseBytes(i) : i;
    }

    private EndianOrder() {}
}
