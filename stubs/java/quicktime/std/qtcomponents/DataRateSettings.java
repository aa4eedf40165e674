// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.DataRateSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.std.movies.AtomData;

/** Data rate settings whose first 4 bytes (native order) are the data rate. */
public class DataRateSettings extends AtomData {
    public DataRateSettings(byte[] bytes) {
        super(bytes.clone());
    }

    public void setDataRate(int dataRate) {
        ByteBuffer.wrap(_bytes).order(ByteOrder.nativeOrder()).putInt(0, dataRate);
    }
}
