package ch.welrorel.nukimas2.gpgpu;

public class CudaException extends RuntimeException {

    private static final long serialVersionUID = 1605907441145461502L;

    private final int _cudaError;
    private final String _errorString;
    private final String _file;
    private final int _line;

    /**
     * cudaError, file and line are also written into the message, e.g. "msg (cudaError:2,
     * file:k.cu, line:40)".
     */
    public CudaException(int cudaError, String errorString, String file, int line) {
        super(String.format("%s (cudaError:%d, file:%s, line:%d)", errorString,
            cudaError, file, line));
        _cudaError = cudaError;
        _errorString = errorString;
        _file = file;
        _line = line;
    }

    public int getCudaError() {
        return _cudaError;
    }

    public String getErrorString() {
        return _errorString;
    }

    public String getFile() {
        return _file;
    }

    public int getLine() {
        return _line;
    }

}
