// Stand-in for QuickTime for Java's quicktime.std.comp.ComponentDescription (host API not available on this machine).
package quicktime.std.comp;

public class ComponentDescription {
    final int _type, _subType, _manufacturer;

    /** 0 for type, sub type or manufacturer matches any. */
    public ComponentDescription(int type, int subType, int manufacturer, int flags, int flagsMask) {
        _type = type;
        _subType = subType;
        _manufacturer = manufacturer;
    }

    boolean matches(ComponentDescription c) {
        return (_type == 0 || _type == c._type) && (_subType == 0 || _subType == c._subType)
                && (_manufacturer == 0 || _manufacturer == c._manufacturer);
    }
}
