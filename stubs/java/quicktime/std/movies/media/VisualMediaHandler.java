// Stand-in for QuickTime for Java's quicktime.std.movies.media.VisualMediaHandler (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;

public class VisualMediaHandler {
    /** ditherCopy, QuickTime's default. */
    private GraphicsMode _mode = new GraphicsMode(0x40, null);

    public void setGraphicsMode(GraphicsMode mode) throws StdQTException {
        _mode = mode;
    }

    public GraphicsMode getGraphicsMode() {
        return _mode;
    }
}
