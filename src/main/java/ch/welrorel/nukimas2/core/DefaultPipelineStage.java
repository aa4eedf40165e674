/*
 * Runs one filter as a pipeline thread. It pulls frame sets from the previous stage, filters each
 * one, and puts it into a bounded queue that the next stage reads through nextFrameSet. The shared
 * _endMarker instance ends the stream, and nextFrameSet turns it into null.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPipelineStage<T extends Filter> extends Thread implements PipelineStage {
	private static final Logger _logger = Logger.getLogger(DefaultPipelineStage.class.getName());
	 
	protected static final FrameSet
		_endMarker = new FrameSet(Integer.MIN_VALUE);
	
	protected final PipelineStage _previousStage;
	protected final T _filter;
	protected final BlockingQueue<FrameSet> _queue;
	
	public DefaultPipelineStage(PipelineStage previousStage, T filter, int queueSize) {
		_previousStage = previousStage;
		_filter = filter;
		_queue = new ArrayBlockingQueue<FrameSet>(queueSize);
	}
	
	void clearQueue() {
		_queue.clear();
	}
	
	public FrameSet nextFrameSet()
		throws InterruptedException {
		FrameSet frameSet = _queue.take();
		return frameSet != _endMarker ? frameSet : null;
	}
	
	public void run() {
		try {
			FrameSet frameSet;
			while ((frameSet = _previousStage.nextFrameSet()) != null) {
				try {
					_filter.doFilter(frameSet);
				} catch (Throwable t) {
					// A failing filter is logged and the frame set still goes downstream, so one
					// bad frame does not stop the pipeline.
					_logger.log(Level.SEVERE, t.toString(), t);
				}
				_queue.put(frameSet);
			}
		} catch (InterruptedException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		} finally {
			try {
				// Put in finally so that the next stage stops even after an interruption.
				_queue.put(_endMarker);
			} catch (InterruptedException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
}
