package ch.welrorel.nukimas2;

/**
 * Unchecked exception for failures that cannot be handled where they occur.
 */
public class UnhandledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public UnhandledException(String message) {
        super(message);
    }
    public UnhandledException(Throwable cause) {
        super(cause);
    }
}
