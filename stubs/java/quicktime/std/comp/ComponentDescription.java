// Stand-in for QuickTime for Java's quicktime.std.comp.ComponentDescription (host API not available on this machine).
package quicktime.std.comp;

public class ComponentDescription {
    public ComponentDescription(int type, int subType, int manufacturer, int flags, int flagsMask) {
    }
}
