// Stand-in for QuickTime for Java's quicktime.app.view.MoviePlayer (host API not available on this machine).
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {
    public MoviePlayer(Movie movie) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void setTime(int time) throws QTException {
        throw new UnsupportedOperationException();
    }
}
