// Stand-in for QuickTime for Java's quicktime.qd.QDRect (host API not available on this machine).
package quicktime.qd;

public class QDRect {
    public int getWidth() {
        throw new UnsupportedOperationException();
    }

    public int getHeight() {
        throw new UnsupportedOperationException();
    }
}
