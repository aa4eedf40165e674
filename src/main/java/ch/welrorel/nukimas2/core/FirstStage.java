/*
 * Feeds the pipeline with frame numbers. put queues a number, optionally dropping pending ones
 * first, and end queues Integer.MIN_VALUE as the stop signal. nextFrameSet turns each number into
 * an empty FrameSet, or returns null on that signal.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class FirstStage
	implements PipelineStage {
	private static final Logger _logger = Logger.getLogger(FirstStage.class.getName());
	
	private final BlockingQueue<Integer> _queue;
	
	FirstStage(int queueSize) {
		_queue = new ArrayBlockingQueue<Integer>(queueSize);
	}
	
	void put(int frameNumber, boolean clearQueue) {
		if (clearQueue)
			_queue.clear();
		
		try {
			_queue.put(frameNumber);
		} catch (InterruptedException e) {
			throw new UnhandledException(e);
		}
	}
	
	void end() {
		try {
			// Integer.MIN_VALUE is reserved for this signal, so it cannot be queued as a real
			// frame number.
			_queue.put(Integer.MIN_VALUE);
		} catch (InterruptedException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}
	}
	
	public FrameSet nextFrameSet()
		throws InterruptedException {
		int frameNumber = _queue.take();
		return frameNumber != Integer.MIN_VALUE ? new FrameSet(frameNumber) : null;
	}
}
