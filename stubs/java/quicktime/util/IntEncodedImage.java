// Stand-in for QuickTime for Java's quicktime.util.IntEncodedImage (host API not available on this machine).
package quicktime.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntEncodedImage implements EncodedImage {
    private final int[] _data;

    private IntEncodedImage(int[] data) {
        _data = data;
    }

    public static IntEncodedImage fromIntArray(int[] data) {
        return new IntEncodedImage(data);
    }

    public int getSize() {
        return _data.length * 4;
    }

    public byte[] getBytes() {
        ByteBuffer b = ByteBuffer.allocate(getSize()).order(ByteOrder.nativeOrder());
        b.asIntBuffer().put(_data);
        return b.array();
    }
}
