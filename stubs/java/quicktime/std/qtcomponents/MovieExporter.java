// Stand-in for QuickTime for Java's quicktime.std.qtcomponents.MovieExporter (host API not available on this machine).
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

public class MovieExporter {
    public MovieExporter(ComponentIdentifier comp) throws QTException {
        throw new UnsupportedOperationException();
    }

    public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void setProgressProc(MovieProgress progress) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void toFile(QTFile file, Movie movie, Track onlyThisTrack, int startTime, int duration) throws QTException {
        throw new UnsupportedOperationException();
    }
}
