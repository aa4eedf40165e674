// Stand-in for QuickTime for Java's quicktime.std.movies.media.DataRef (host API not available on this machine).
package quicktime.std.movies.media;

import java.io.File;

import quicktime.QTException;

public class DataRef {
    private final File _file;

    /** Only "file://" followed by a path is understood. */
    public DataRef(String url) throws QTException {
        if (!url.startsWith("file://")) {
            throw new QTException("unsupported data reference: " + url);
        }
        _file = new File(url.substring("file://".length()));
    }

    public File getFile() {
        return _file;
    }
}
