// Stand-in for QuickTime for Java's quicktime.std.movies.Track (host API not available on this machine).
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track {
    public Media getMedia() throws QTException {
        throw new UnsupportedOperationException();
    }

    public int getDuration() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getOffset() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws QTException {
        throw new UnsupportedOperationException();
    }
}
