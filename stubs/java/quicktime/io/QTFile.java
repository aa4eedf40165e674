// Stand-in for QuickTime for Java's quicktime.io.QTFile (host API not available on this machine).
package quicktime.io;

import java.io.File;

public class QTFile extends File {
    public QTFile(File file) {
        super(file.getPath());
    }
}
