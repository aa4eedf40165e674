// Stand-in for QuickTime for Java's quicktime.std.movies.media.DataRef (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.QTException;

public class DataRef {
    public DataRef(String url) throws QTException {
        throw new UnsupportedOperationException();
    }
}
