// Stand-in for QuickTime for Java's quicktime.std.movies.Track (host API not available on this machine).
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

/** A track with one edit: from _offset on, its media from _mediaStart at rate 1. */
public class Track {
    final Movie _movie;
    final int _width, _height;
    boolean _enabled = true;
    int _type;
    int _offset, _duration, _mediaStart;
    private Media _media;

    Track(Movie movie, int width, int height) {
        _movie = movie;
        _width = width;
        _height = height;
    }

    public Movie getMovie() {
        return _movie;
    }

    public Media getMedia() throws QTException {
        if (_media == null) {
            throw new StdQTException("track has no media");
        }
        return _media;
    }

    /** Called by the media made for this track. */
    public void setMedia(Media media, int type) {
        _media = media;
        _type = type;
    }

    /** In the movie's time scale. */
    public int getDuration() throws StdQTException {
        return _duration;
    }

    public int getOffset() throws StdQTException {
        return _offset;
    }

    public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws QTException {
        if (mediaRate != 1) {
            throw new StdQTException("only rate 1 is supported");
        }
        _offset = trackStart;
        _mediaStart = mediaTime;
        // rounded up, so that the track covers the whole media
        int timeScale = getMedia().getTimeScale();
        _duration = trackStart + (int)(((long)mediaDuration * _movie.getTimeScale() + timeScale - 1) / timeScale);
    }
}
