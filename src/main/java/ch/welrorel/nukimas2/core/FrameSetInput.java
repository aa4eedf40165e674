/*
 * Reports how many frames an input can supply.
 */
package ch.welrorel.nukimas2.core;

public interface FrameSetInput {
	public int getFrameCount();
}
