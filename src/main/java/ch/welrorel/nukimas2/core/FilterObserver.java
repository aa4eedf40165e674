/*
 * Receives filter parameter changes as a bit mask; each constant is a distinct bit, so several can
 * be combined with OR.
 */
package ch.welrorel.nukimas2.core;

public interface FilterObserver {
	public static final int VALIDATE_TRACK_INFO = 0x00000001;
	public static final int FRAME_COUNT_CHANGED = 0x00000002;
	public static final int FILTER_NAME_CHANGED = 0x00000004;
	
	public static final int RESET_MONITORS = 0x00010000;
	
	public void paramsChanged(Filter filter, int changed);
}
