// Stand-in for QuickTime for Java's quicktime.std.movies.media.VideoMedia (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

public class VideoMedia extends Media {
    public VideoMedia(Track track, int timeScale) throws QTException {
        super(track, timeScale);
        track.setMedia(this, QTUtils.toOSType("vide"));
    }
}
