package ch.welrorel.nukimas2.core;

/**
 * Checked exception thrown by Filter.doFilter, with the four standard Exception constructors.
 */
public class FilterException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public FilterException() {
        super();
    }
    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
    public FilterException(String message) {
        super(message);
    }
    public FilterException(Throwable cause) {
        super(cause);
    }
}
