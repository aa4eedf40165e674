/*
 * Holds one track's image as a size plus an int pixel array; replaced and cloned pixel arrays pass
 * through ArrayPool.
 */
package ch.welrorel.nukimas2.core;

import java.awt.Dimension;
import java.util.UUID;

public class Frame implements Cloneable {
	private final UUID trackId;
	private Dimension size;
	private int[] pixels;
	
	public Frame(UUID trackId, Dimension size, int[] pixels) {
		this.trackId = trackId;
		this.size = size;
		this.pixels = pixels;
	}
	
	public UUID getTrackId() {
		return trackId;
	}
	
	public Dimension getSize() {
		return size;
	}
	
	public void setSize(Dimension size) {
		this.size = size;
	}
	
	public int[] getPixels() {
		return pixels;
	}
	
	public void setPixels(int[] pixels) {
		int[] oldPixels = this.pixels;
		this.pixels = pixels;
		ArrayPool.put(oldPixels);
	}
	
	public Frame clone() {
		try {
			Frame clone = (Frame)super.clone();
			clone.size = (Dimension)size.clone();
			// The clone gets its own pixel array and size, so changing it leaves this frame
			// untouched; only the track id is shared.
			clone.pixels = ArrayPool.get(pixels.length);
			System.arraycopy(pixels, 0, clone.pixels, 0, pixels.length);
			return clone;
		} catch (CloneNotSupportedException e) {
			// ありえない
			throw new InternalError();
		}
	}
}
