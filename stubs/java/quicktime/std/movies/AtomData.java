// Stand-in for QuickTime for Java's quicktime.std.movies.AtomData (host API not available on this machine).
package quicktime.std.movies;

public class AtomData {
    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }
}
