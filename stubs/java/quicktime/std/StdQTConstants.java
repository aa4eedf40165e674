// Stand-in for QuickTime for Java's quicktime.std.StdQTConstants (host API not available on this machine).
package quicktime.std;

public interface StdQTConstants {
    int createMovieFileDeleteCurFile = 1 << 31;
    int createMovieFileDontCreateResFile = 1 << 28;
    int movieInDataForkResID = -1;
}
