// Stand-in for QuickTime for Java's quicktime.std.StdQTException (host API not available on this machine).
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
    public StdQTException(String message) {
        super(message);
    }
}
