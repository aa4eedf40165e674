// Stand-in for QuickTime for Java's quicktime.std.image.GraphicsMode (host API not available on this machine).
package quicktime.std.image;

import java.awt.Color;

public class GraphicsMode {
    public GraphicsMode(int mode, Color opColor) {
    }
}
