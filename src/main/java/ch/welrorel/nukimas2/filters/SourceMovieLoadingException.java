/*
 * Checked failure to load a movie file, whose message is the file's absolute path; the file is
 * kept for handlers, and a null file fails in the constructor before super completes.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.NukimasException;

import java.io.File;

public class SourceMovieLoadingException extends NukimasException {

    private static final long serialVersionUID = -8360274272606485193L;

    private final File _file;

    public SourceMovieLoadingException(File file, Throwable cause) {
        super(file.getAbsolutePath(), cause);
        _file = file;
    }

    public File getFile() {
        return _file;
    }

}
