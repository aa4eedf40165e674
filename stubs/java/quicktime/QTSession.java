// Stand-in for QuickTime for Java's quicktime.QTSession (host API not available on this machine).
package quicktime;

public final class QTSession {
    public static void open() throws QTException {
        throw new UnsupportedOperationException();
    }

    public static void open(int major, int minor, int flags) throws QTException {
        throw new UnsupportedOperationException();
    }

    public static int getQTVersion() {
        throw new UnsupportedOperationException();
    }

    public static void close() {
    }

    private QTSession() {}
}
