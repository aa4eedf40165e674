/*
 * Describes a movie read frame by frame: its frame size and media timing, the pixels of a chosen
 * frame, and that frame's start and length in media time units.
 */
package ch.welrorel.nukimas2.filters;

import java.awt.Dimension;

public interface SourceMovie {

    static class TimeInfo {
        public final long time;
        public final int duration;
        public TimeInfo(long time, int duration) {
            this.time = time;
            this.duration = duration;
        }
    }

    int getFrameCount();
    int getMediaTimeScale();
    long getMediaDuration();
    Dimension getFrameSize();
    int[] grabPixels(int frameNo);
    TimeInfo frameToMediaTime(int frameNo);
    void dispose();

}
