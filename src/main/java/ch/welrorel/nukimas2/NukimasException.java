/*
 * Checked exception for the application; each of the four constructors passes its message and
 * cause straight to Exception.
 */
package ch.welrorel.nukimas2;

public class NukimasException extends Exception {
    private static final long serialVersionUID = -4532932304338003865L;
    
    public NukimasException() {
        super();
    }
    public NukimasException(String message, Throwable cause) {
        super(message, cause);
    }
    public NukimasException(String message) {
        super(message);
    }
    public NukimasException(Throwable cause) {
        super(cause);
    }
}
