// Stand-in for QuickTime for Java's quicktime.std.movies.AtomContainer (host API not available on this machine).
package quicktime.std.movies;

import java.util.List;

import quicktime.std.StdQTException;

/** A tree of atoms, as export settings are held. */
public class AtomContainer {
    private final Atom _root = new Atom(null, 0, 0);

    private Atom resolve(Atom parent) {
        return parent == Atom.kParentIsContainer ? _root : parent;
    }

    public Atom insertChild(Atom parent, int type, int id, AtomData data) throws StdQTException {
        Atom atom = new Atom(resolve(parent), type, id);
        if (data != null) {
            atom._data = data.getBytes().clone();
        }
        resolve(parent)._children.add(atom);
        return atom;
    }

    /** The child of the type and id, or null. */
    public Atom findChildByID_Atom(Atom parent, int type, int id) throws StdQTException {
        for (Atom atom : resolve(parent)._children) {
            if (atom._type == type && atom._id == id) {
                return atom;
            }
        }
        return null;
    }

    /** The child after current (the first when current is null), or null after the last. */
    public Atom nextChildAnyType(Atom parent, Atom current) throws StdQTException {
        List<Atom> children = resolve(parent)._children;
        int next = current == null ? 0 : children.indexOf(current) + 1;
        return next < children.size() ? children.get(next) : null;
    }

    public int getAtomID(Atom atom) throws StdQTException {
        return atom._id;
    }

    public int getAtomType(Atom atom) throws StdQTException {
        return atom._type;
    }

    public AtomData getAtomData(Atom atom) throws StdQTException {
        return new AtomData(atom._data.clone());
    }

    public void setAtomData(Atom atom, AtomData data) throws StdQTException {
        atom._data = data.getBytes().clone();
    }

    public void removeAtom(Atom atom) throws StdQTException {
        atom._parent._children.remove(atom);
    }
}
