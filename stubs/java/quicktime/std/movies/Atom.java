// Stand-in for QuickTime for Java's quicktime.std.movies.Atom (host API not available on this machine).
package quicktime.std.movies;

import java.util.ArrayList;
import java.util.List;

/** An atom of an AtomContainer: type, id, and data or child atoms. */
public class Atom {
    /** Stands for the container's top level. */
    public static final Atom kParentIsContainer = new Atom(null, 0, 0);

    final Atom _parent;
    final int _type, _id;
    final List<Atom> _children = new ArrayList<Atom>();
    byte[] _data = new byte[0];

    Atom(Atom parent, int type, int id) {
        _parent = parent;
        _type = type;
        _id = id;
    }
}
