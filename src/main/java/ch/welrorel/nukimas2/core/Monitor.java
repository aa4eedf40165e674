/*
 * Receives a frame together with a filter name, and names the track it watches.
 */
package ch.welrorel.nukimas2.core;

public interface Monitor {
	public void newFrame(Frame frame, String filterName);
	
	public String getTrackName();
}
