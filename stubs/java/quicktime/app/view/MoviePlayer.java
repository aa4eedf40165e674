// Stand-in for QuickTime for Java's quicktime.app.view.MoviePlayer (host API not available on this machine).
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {
    private final Movie _movie;
    private int _time;

    public MoviePlayer(Movie movie) throws QTException {
        _movie = movie;
    }

    public Movie getMovie() {
        return _movie;
    }

    public int getTime() {
        return _time;
    }

    public void setTime(int time) throws QTException {
        _time = time;
    }
}
