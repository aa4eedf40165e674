// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.TemporalSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.std.movies.AtomData;
import quicktime.util.QTUtils;

/** Temporal quality, frame rate (16.16 fixed) and key frame rate, 12 bytes in native order. */
public class TemporalSettings extends AtomData {
    public TemporalSettings(int temporalQuality, float frameRate, int keyFrameRate) {
        super(ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
                .putInt(temporalQuality).putInt(QTUtils.X2Fix(frameRate)).putInt(keyFrameRate).array());
    }
}
