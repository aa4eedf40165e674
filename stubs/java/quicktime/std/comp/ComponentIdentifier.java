// Stand-in for QuickTime for Java's quicktime.std.comp.ComponentIdentifier (host API not available on this machine).
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.util.QTUtils;

public class ComponentIdentifier {
    /** The one component the stand-in has: the AVI movie exporter ('spit', 'VfW ', 'appl'). */
    private static final ComponentDescription AVI_EXPORTER = new ComponentDescription(
            QTUtils.toOSType("spit"), QTUtils.toOSType("VfW "), QTUtils.toOSType("appl"), 0, 0);

    private ComponentIdentifier() {
    }

    /** The first component matching the description, or null. */
    public static ComponentIdentifier find(ComponentDescription desc) throws QTException {
        return desc.matches(AVI_EXPORTER) ? new ComponentIdentifier() : null;
    }
}
