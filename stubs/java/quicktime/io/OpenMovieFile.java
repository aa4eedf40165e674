// Stand-in for QuickTime for Java's quicktime.io.OpenMovieFile (host API not available on this machine).
package quicktime.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import quicktime.QTException;

public class OpenMovieFile {
    private final RandomAccessFile _file;

    private OpenMovieFile(RandomAccessFile file) {
        _file = file;
    }

    public static OpenMovieFile asWrite(QTFile file) throws QTException {
        try {
            return new OpenMovieFile(new RandomAccessFile(file, "rw"));
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }

    public RandomAccessFile getFile() {
        return _file;
    }

    public void close() throws QTException {
        try {
            _file.close();
        } catch (IOException e) {
            throw new QTException(e.toString());
        }
    }
}
