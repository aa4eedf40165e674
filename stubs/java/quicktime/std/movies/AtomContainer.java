// Stand-in for QuickTime for Java's quicktime.std.movies.AtomContainer (host API not available on this machine).
package quicktime.std.movies;

import quicktime.std.StdQTException;

public class AtomContainer {
    public Atom findChildByID_Atom(Atom parent, int type, int id) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public Atom nextChildAnyType(Atom parent, Atom current) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getAtomID(Atom atom) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public int getAtomType(Atom atom) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public AtomData getAtomData(Atom atom) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void setAtomData(Atom atom, AtomData data) throws StdQTException {
        throw new UnsupportedOperationException();
    }

    public void removeAtom(Atom atom) throws StdQTException {
        throw new UnsupportedOperationException();
    }
}
