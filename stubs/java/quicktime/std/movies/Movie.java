// Stand-in for QuickTime for Java's quicktime.std.movies.Movie (host API not available on this machine).
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;

public class Movie {
    public static Movie fromDataRef(DataRef dataRef, int flags) throws QTException {
        throw new UnsupportedOperationException();
    }

    public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
        throw new UnsupportedOperationException();
    }

    public Track getIndTrackType(int index, int type, int flags) throws QTException {
        throw new UnsupportedOperationException();
    }

    public Track newTrack(float width, float height, float volume) throws QTException {
        throw new UnsupportedOperationException();
    }

    public QDRect getBox() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public QDRect getBounds() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getTimeScale() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void addResource(OpenMovieFile file, int resID, String name) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void disposeQTObject() throws QTException {
        throw new UnsupportedOperationException();
    }
}
