// Stand-in for QuickTime for Java's quicktime.QTSession (host API not available on this machine).
package quicktime;

public final class QTSession {
    /** The QuickTime version the stand-in plays: 7.7. */
    private static final int MAJOR = 7, MINOR = 7;

    public static void open() throws QTException {
        open(0, 0, 0);
    }

    /** Refuses a minimum version newer than the stand-in's own. */
    public static void open(int major, int minor, int flags) throws QTException {
        if (major > MAJOR || (major == MAJOR && minor > MINOR)) {
            throw new QTException(String.format("QuickTime %d.%d is required; this is %d.%d",
                    major, minor, MAJOR, MINOR));
        }
    }

    /** Major and minor version in the top bytes, e.g. 0x07700000 for 7.7. */
    public static int getQTVersion() {
        return (MAJOR << 24) | (MINOR << 20);
    }

    public static void close() {
    }

    private QTSession() {}
}
