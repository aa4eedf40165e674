/*
 * Runs a ConcurrentFilter over frame sets on a fixed thread pool while passing them on in their
 * arrival order. A feeder thread pulls frame sets from the previous stage, submits each as a task
 * and queues its Future. The stage's own thread takes those futures in submission order, waits for
 * each result and puts it into the output queue. A private sentinel future marks the end of input,
 * and the end marker is put downstream in a finally block.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConcurrentPipelineStage extends DefaultPipelineStage<ConcurrentFilter> {
	private static final Logger _logger = Logger.getLogger(ConcurrentPipelineStage.class.getName());
	private final int _numThread;
	
	public ConcurrentPipelineStage(
			PipelineStage previousStage, ConcurrentFilter filter, int queueSize, int numThread) {
		super(previousStage, filter, queueSize);
		_numThread = numThread;
	}
	
	public void run() {
		// This sentinel is compared only by identity; none of its methods are ever called.
		Future<FrameSet> end = new Future<FrameSet>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				throw new UnsupportedOperationException();
			}
			public FrameSet get() {
				throw new UnsupportedOperationException();
			}
			public FrameSet get(long timeout, TimeUnit unit) {
				throw new UnsupportedOperationException();
			}
			public boolean isCancelled() {
				throw new UnsupportedOperationException();
			}
			public boolean isDone() {
				throw new UnsupportedOperationException();
			}
		};
		ExecutorService es = Executors.newFixedThreadPool(_numThread);
		// Capacity equal to the thread count makes the feeder block once that many tasks are
		// pending, which bounds the work in flight and the memory held by unfinished frame sets.
		final BlockingQueue<Future<FrameSet>> bq = new ArrayBlockingQueue<Future<FrameSet>>(_numThread);
		
		Thread thread = new Thread() {
			public void run() {
				try {
					FrameSet frameSet;
					while ((frameSet = _previousStage.nextFrameSet()) != null) {
						final FrameSet fs = frameSet;
						bq.put(es.submit(new Callable<FrameSet>() {
							public FrameSet call()
								throws Exception {
								try {
									_filter.doFilter(fs);
								} catch (Throwable t) {
									// As in DefaultPipelineStage, a failing filter is logged and
									// the frame set is still passed on.
									_logger.log(Level.SEVERE, t.toString(), t);
								}
								return fs;
							}
						}));
					}
				} catch (InterruptedException e) {
					_logger.log(Level.SEVERE, e.getMessage(), e);
					throw new UnhandledException(e);
				} finally {
					try {
						// Queued even after an interruption, so the consuming loop below can stop.
						bq.put(end);
					} catch (InterruptedException e) {
						_logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			}
		};
		thread.start();
		
		try {
			Future<FrameSet> future;
			while ((future = bq.take()) != end) {
				try {
					// Waiting on futures in queue order keeps the output order equal to the input
					// order, even when a later task finishes first.
					_queue.put(future.get());
				} catch (ExecutionException e) {
					Throwable t = e.getCause();
					_logger.log(Level.SEVERE, t.toString(), t);
				}
			}
		} catch (InterruptedException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		} finally {
			es.shutdown();
			try {
				_queue.put(_endMarker);
			} catch (InterruptedException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
}
