// Stand-in for QuickTime for Java's quicktime.std.movies.media.VisualMediaHandler (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;

public class VisualMediaHandler {
    public void setGraphicsMode(GraphicsMode mode) throws StdQTException {
    }
}
