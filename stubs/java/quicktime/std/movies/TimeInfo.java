// Stand-in for QuickTime for Java's quicktime.std.movies.TimeInfo (host API not available on this machine).
package quicktime.std.movies;

public class TimeInfo {
    public final int time;
    public final int duration;

    public TimeInfo(int time, int duration) {
        this.time = time;
        this.duration = duration;
    }
}
