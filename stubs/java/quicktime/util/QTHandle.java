// Stand-in for QuickTime for Java's quicktime.util.QTHandle (host API not available on this machine).
package quicktime.util;

import quicktime.QTException;

public class QTHandle {
    private final byte[] _bytes;

    private QTHandle(byte[] bytes) {
        _bytes = bytes;
    }

    /** Copies the image data into a new handle. */
    public static QTHandle fromEncodedImage(EncodedImage image) throws QTException {
        return new QTHandle(image.getBytes());
    }

    public byte[] getBytes() {
        return _bytes;
    }
}
