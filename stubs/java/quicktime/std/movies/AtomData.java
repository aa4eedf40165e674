// Stand-in for QuickTime for Java's quicktime.std.movies.AtomData (host API not available on this machine).
package quicktime.std.movies;

/** The bytes of a leaf atom, in the order the atom holds them. */
public class AtomData {
    protected final byte[] _bytes;

    public AtomData(byte[] bytes) {
        _bytes = bytes;
    }

    public byte[] getBytes() {
        return _bytes;
    }
}
