// Stand-in for QuickTime for Java's quicktime.std.comp.ComponentIdentifier (host API not available on this machine).
package quicktime.std.comp;

import quicktime.QTException;

public class ComponentIdentifier {
    public static ComponentIdentifier find(ComponentDescription desc) throws QTException {
        throw new UnsupportedOperationException();
    }
}
