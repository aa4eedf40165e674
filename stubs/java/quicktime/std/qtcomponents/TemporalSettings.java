// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.TemporalSettings (host API not available on this machine).
package quicktime.std.qtcomponents;

import quicktime.std.movies.AtomData;

public class TemporalSettings extends AtomData {
    public TemporalSettings(int temporalQuality, float frameRate, int keyFrameRate) {
    }
}
