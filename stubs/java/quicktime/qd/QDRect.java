// Stand-in for QuickTime for Java's quicktime.qd.QDRect (host API not available on this machine).
package quicktime.qd;

public class QDRect {
    private final int _width, _height;

    public QDRect(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
