// Stand-in for QuickTime for Java's quicktime.io.OpenMovieFile (host API not available on this machine).
package quicktime.io;

import quicktime.QTException;

public class OpenMovieFile {
    public static OpenMovieFile asWrite(QTFile file) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void close() throws QTException {
        throw new UnsupportedOperationException();
    }
}
