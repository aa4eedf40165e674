// Stand-in for QuickTime for Java's quicktime.std.movies.Atom (host API not available on this machine).
package quicktime.std.movies;

public class Atom {
    public static final Atom kParentIsContainer = new Atom();
}
