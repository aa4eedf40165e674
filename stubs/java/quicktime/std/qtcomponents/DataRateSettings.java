// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.DataRateSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import quicktime.std.movies.AtomData;

public class DataRateSettings extends AtomData {
    public DataRateSettings(byte[] bytes) {
    }

    public void setDataRate(int dataRate) {
    }
}
