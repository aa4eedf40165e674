// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.SpatialSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomData;

/** Codec type, codec (0), depth and spatial quality, 14 bytes in native order. */
public class SpatialSettings extends AtomData {
    public SpatialSettings(int codecType, ComponentIdentifier codec, short depth, int spatialQuality) {
        super(ByteBuffer.allocate(14).order(ByteOrder.nativeOrder())
                .putInt(codecType).putInt(0).putShort(depth).putInt(spatialQuality).array());
    }
}
