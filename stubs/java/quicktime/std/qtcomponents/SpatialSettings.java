// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.SpatialSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomData;

public class SpatialSettings extends AtomData {
    public SpatialSettings(int codecType, ComponentIdentifier codec, short depth, int spatialQuality) {
    }
}
