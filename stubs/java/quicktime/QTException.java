// Stand-in for QuickTime for Java's quicktime.QTException (host API not available on this machine).
package quicktime;

public class QTException extends Exception {
    public QTException(String message) {
        super(message);
    }
}
