// Stand-in for QuickTime for Java's quicktime.util.QTHandle (host API not available on this machine).
package quicktime.util;

import quicktime.QTException;

public class QTHandle {
    public static QTHandle fromEncodedImage(EncodedImage image) throws QTException {
        throw new UnsupportedOperationException();
    }
}
