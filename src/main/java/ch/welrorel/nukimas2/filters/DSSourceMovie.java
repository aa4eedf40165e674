/*
 * Adapts DSSampleGrabber to SourceMovie with 1-based frame numbers. The constructor turns grabber
 * failures into SourceMovieLoadingException, grabPixels fills a pooled array, and frameToMediaTime
 * spreads the total duration evenly over the frame count.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.core.ArrayPool;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;

public class DSSourceMovie implements SourceMovie {
	private static final double EPSILON = 1e-8;
	private final DSSampleGrabber _sampleGrabber;
	private final Dimension _frameSize;

	public DSSourceMovie(File file, boolean hasAlpha) throws SourceMovieLoadingException {
		try {
			_sampleGrabber = new DSSampleGrabber(file, hasAlpha);
		} catch (RuntimeException e) {
			throw new SourceMovieLoadingException(file, e);
		}
		_frameSize = new Dimension(_sampleGrabber.getWidth(), _sampleGrabber.getHeight());
	}

	public void dispose() { _sampleGrabber.release(); }
	public int getFrameCount() { return (int) _sampleGrabber.getFrameCount(); }
	public Dimension getFrameSize() { return _frameSize; }

	// 100ナノ秒単位
	public int getMediaTimeScale() { return 10000000; }
	public long getMediaDuration() { return _sampleGrabber.getDuration(); }

	public int[] grabPixels(int frame) {
		int[] pixels = ArrayPool.get(_frameSize.width * _frameSize.height);
		// Frames before 1 give opaque black, and numbers past the end are clamped to the last
		// frame.
		if (frame < 1) {
			Arrays.fill(pixels, 0xff000000);
			return pixels;
		}
		if (frame > getFrameCount()) frame = getFrameCount();
		_sampleGrabber.grabPixels(frame, pixels);
		return pixels;
	}

	private double floor(double d) {
		// EPSILON lets a result like 2.9999999999 caused by division error floor to 3 instead of
		// 2.
		return Math.floor(d + EPSILON);
	}

	public TimeInfo frameToMediaTime(int frame) {
		// E.g. a duration of 10000000 over 3 frames gives 3333333.33 per frame, so frame 2 starts
		// at 3333333 and lasts 3333333.
		double duration = (double)_sampleGrabber.getDuration() / _sampleGrabber.getFrameCount();
		double time = duration * (frame - 1);
		return new TimeInfo((long)floor(time), (int)floor(duration));
	}
}
