/*
 * Groups the frames of several tracks for one frame number together with their timing. The frame
 * number is fixed at creation, while the timing is set later through setTimeInfo and stays zero
 * until then.
 */
package ch.welrorel.nukimas2.core;

import java.util.ArrayList;
import java.util.List;

public class FrameSet {
	private final int frameNumber;
	private int timeScale;
	private long time;
	private int duration;
	private final List<Frame> frames;
	
	public FrameSet(int frameNumber) {
		this.frameNumber = frameNumber;
		frames = new ArrayList<Frame>();
	}
	
	public int getFrameNumber() {
		return frameNumber;
	}
	
	public int getTimeScale() {
		return timeScale;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public List<Frame> getFrames() {
		return frames;
	}
	
	public void setTimeInfo(int timeScale, long time, int duration) {
		this.timeScale = timeScale;
		this.time = time;
		this.duration = duration;
	}
}
