/*
 * Writes one track of each incoming frame set to a movie file through a DSMovieOutputGraph. The
 * graph is created lazily on the first matching frame, because only then are the frame size and
 * duration known. end releases the graph, and finalize calls end.
 */
package ch.welrorel.nukimas2.core;

import java.awt.Dimension;
import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSMovieOutputSink implements MovieOutputSink {
	private static final Logger _logger = Logger.getLogger(DSMovieOutputSink.class.getName());
	
	private final UUID _trackId;
	private final int _steps;
	private final boolean _hasAlpha;
	private final String _dsVideoCompressorName;
	private final byte[] _dsVideoCompressorConfig;
	private final File _file;
	
	private DSMovieOutputGraph _outputGraph;
	/**
	 * Volatile so that another thread polling getFrameNumber sees the last frame number written.
	 */
	private volatile int _frameNumber;
	
	public DSMovieOutputSink(
			UUID trackId, int steps, boolean hasAlpha, String dsVideoCompressorName,
			byte[] dsVideoCompressorConfig, File file) {
		_trackId = trackId;
		_steps = steps;
		_hasAlpha = hasAlpha;
		_dsVideoCompressorName = dsVideoCompressorName;
		_dsVideoCompressorConfig = dsVideoCompressorConfig;
		_file = file;
	}
	
	protected void finalize()
		throws Throwable {
		super.finalize();
		end();
	}
	
	public void sink(FrameSet frameSet) {
		Frame frame = null;
		for (Frame f : frameSet.getFrames()) {
			if (f.getTrackId().equals(_trackId)) {
				frame = f;
				break;
			}
		}
		if (frame == null) {
			_logger.log(Level.WARNING, "no frame found in FrameSet: trackId=" + _trackId);
			return;
		}
		
		Dimension frameSize = frame.getSize();
		if (_outputGraph == null) {
			// Each frame lasts the set's duration times the step count; for example, a duration of
			// 100 with 2 steps gives 200. The duration is cast to long before multiplying, so the
			// product cannot overflow int.
			long frameDuration = (long)frameSet.getDuration() * _steps;
			_outputGraph = new DSMovieOutputGraph(
					_file, frameSize.width, frameSize.height, frameDuration,
					_hasAlpha, _dsVideoCompressorName, _dsVideoCompressorConfig);
		}
		
		_outputGraph.putPixels(frame.getPixels());
		_frameNumber = frameSet.getFrameNumber();
	}
	
	public int getFrameNumber() {
		return _frameNumber;
	}
	
	public void end() {
		if (_outputGraph != null) {
			_outputGraph.release();
			_outputGraph = null;
		}
	}
}
