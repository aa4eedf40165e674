// Stand-in for QuickTime for Java's quicktime.std.image.GraphicsMode (host API not available on this machine).
package quicktime.std.image;

import java.awt.Color;

public class GraphicsMode {
    private final int _mode;

    /** The colour is kept by QuickTime only for blend modes; the stand-in has none. */
    public GraphicsMode(int mode, Color opColor) {
        _mode = mode;
    }

    public int getGraphicsMode() {
        return _mode;
    }
}
