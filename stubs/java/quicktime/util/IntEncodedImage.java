// Stand-in for QuickTime for Java's quicktime.util.IntEncodedImage (host API not available on this machine).
package quicktime.util;

public class IntEncodedImage implements EncodedImage {
    public static IntEncodedImage fromIntArray(int[] data) {
        throw new UnsupportedOperationException();
    }

    public int getSize() {
        throw new UnsupportedOperationException();
    }
}
