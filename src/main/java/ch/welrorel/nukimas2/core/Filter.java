/*
 * Defines a pipeline filter whose doFilter changes a frame set in place before the stages pass it
 * on; filters also report changes to a FilterObserver.
 */
package ch.welrorel.nukimas2.core;

import java.io.Serializable;

import javax.swing.JComponent;

public interface Filter
	extends Serializable {
	public void dispose();
	public String getName();
	public boolean isDirty();
	public void clearDirty();
	public TrackInfo validateTrackInfo(TrackInfo trackInfo);
	public void doFilter(FrameSet frameSet) throws FilterException;
	public void setObserver(FilterObserver observer);
	public JComponent createFilterEditorComponent();
	public String getToolTipText();
}
