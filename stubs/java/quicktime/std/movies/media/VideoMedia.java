// Stand-in for QuickTime for Java's quicktime.std.movies.media.VideoMedia (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

public class VideoMedia extends Media {
    public VideoMedia(Track track, int timeScale) throws QTException {
        throw new UnsupportedOperationException();
    }
}
