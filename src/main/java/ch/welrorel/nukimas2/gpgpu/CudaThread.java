/*
 * Worker thread that initializes the CUDA device in native code, wakes whoever waits on it, then
 * runs queued tasks one at a time. Each TaskRunner queues itself when built; run executes it here
 * and signals a one-slot queue that waitForCompletion polls. After a device error during a task it
 * reinitializes the device and resets the CudaMem pool; if that fails, exit is set and the loop
 * ends.
 */
package ch.welrorel.nukimas2.gpgpu;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class CudaThread extends Thread {

    private static final Logger _logger = Logger
        .getLogger(CudaThread.class.getName());

    boolean initialized;
    volatile boolean exit;

    private final BlockingQueue<TaskRunner> _queue = new LinkedBlockingQueue<TaskRunner>();

    @Override
    public void run() {

        try {
            initialize();
            initialized = true;
        }
        catch (CudaException e) {
            _logger.log(Level.WARNING, "CUDAの初期化に失敗しました", e);
        }

        // Wakes Cuda's static initializer for both outcomes; it reads initialized after waking.
        synchronized (this) {
            notifyAll();
        }

        if (!initialized) {
            return;
        }

        while (!exit) {
            try {
                // Polling for one second at most lets the loop notice exit turning true.
                TaskRunner runner = _queue.poll(1, TimeUnit.SECONDS);
                if (runner != null) {
                    runner.run();
                }
            }
            catch (CudaException e) {
                _logger
                    .log(Level.WARNING, "CUDAタスクの実行中にエラーが発生しました", e);
                try {
                    exit();
                    initialize();
                    // Pooled blocks were allocated before the reinitialization, so they are
                    // dropped and later CudaMem objects allocate anew.
                    CudaMem.resetPool();
                    _logger.info("CUDAデバイスを再初期化しました");
                }
                catch (CudaException e1) {
                    _logger
                        .log(Level.WARNING, "CUDAの再初期化に失敗しました", e1);
                    exit = true;
                }
            }
            catch (Throwable t) {
                _logger
                    .log(Level.WARNING, "CUDAタスクの実行中にエラーが発生しました", t);
            }
        }

        // Releases the device when the loop ends, whether by exit or by a failed reinitialization.
        exit();

    }

    private native void initialize() throws CudaException;

    private native void exit();

    class TaskRunner {

        /**
         * One slot, since run puts exactly once.
         */
        private final BlockingQueue<Object> _wait = new ArrayBlockingQueue<Object>(
            1);
        private final Runnable _task;
        /** What the task threw, thrown again to the caller. */
        private volatile Throwable _error;

        TaskRunner(Runnable task) throws InterruptedException {
            _task = task;
            _queue.put(this);
        }

        private void run() throws InterruptedException {
            try {
                _task.run();
            }
            catch (Throwable t) {
                _error = t;
                throw t;
            }
            finally {
                // In finally, so the caller is signalled whether the task ended normally or threw;
                // _error is written first.
                _wait.put(this);
            }
        }

        void waitForCompletion() throws InterruptedException {
            // Waits in steps, so that a task the ended thread will never run does not hold its
            // caller.
            while (_wait.poll(1, TimeUnit.SECONDS) == null) {
                if (!CudaThread.this.isAlive() && _wait.isEmpty()) {
                    throw new IllegalStateException("CUDA is not available.");
                }
            }
            // Since Runnable.run throws only unchecked exceptions, a stored failure is either a
            // RuntimeException or an Error.
            if (_error instanceof RuntimeException) {
                throw (RuntimeException) _error;
            }
            if (_error != null) {
                throw (Error) _error;
            }
        }

    }

}
