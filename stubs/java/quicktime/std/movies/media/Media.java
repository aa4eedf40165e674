// Stand-in for QuickTime for Java's quicktime.std.movies.media.Media (host API not available on this machine).
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.TimeInfo;
import quicktime.util.QTHandle;

public class Media {
    public int getSampleCount() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getTimeScale() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getDuration() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public TimeInfo sampleNumToMediaTime(int sampleNum) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public VisualMediaHandler getHandler() throws QTException {
        throw new UnsupportedOperationException();
    }

    public void beginEdits() throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void addSample(QTHandle data, int dataOffset, int dataSize, int durationPerSample,
            ImageDescription sampleDesc, int numberOfSamples, int sampleFlags) throws QTException {
        throw new UnsupportedOperationException();
    }

    public void endEdits() throws StdQTException {
        throw new UnsupportedOperationException();
    }
}
