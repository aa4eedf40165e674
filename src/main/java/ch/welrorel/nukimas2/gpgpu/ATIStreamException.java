package ch.welrorel.nukimas2.gpgpu;

public class ATIStreamException extends RuntimeException {

    private static final long serialVersionUID = -5516440688435606192L;

    private final int _error;
    private final String _errorLog;
    private final String _file;
    private final int _line;

    /**
     * The error code, file and line are also written into the message, e.g. "msg (error:-5,
     * file:a.c, line:12)".
     */
    public ATIStreamException(int error, String errorLog, String file, int line) {
        super(String.format("%s (error:%d, file:%s, line:%d)", errorLog, error,
            file, line));
        _error = error;
        _errorLog = errorLog;
        _file = file;
        _line = line;
    }

    public int getError() {
        return _error;
    }

    public String getErrorLog() {
        return _errorLog;
    }

    public String getFile() {
        return _file;
    }

    public int getLine() {
        return _line;
    }

}
