// Stand-in for QuickTime for Java's quicktime.std.movies.MovieProgress (host API not available on this machine).
package quicktime.std.movies;

public interface MovieProgress {
    int execute(Movie movie, int message, int whatOperation, float percentDone);
}
