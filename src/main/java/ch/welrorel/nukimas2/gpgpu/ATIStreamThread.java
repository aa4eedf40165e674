/*
 * Worker thread that initializes the ATIStream device through native code, reports the outcome to
 * whoever waits on it, then runs queued tasks one at a time. Each TaskRunner queues itself when
 * built; run executes its task on this thread and signals its own one-slot queue, which
 * waitForCompletion polls. A device error during a task triggers native exit and a fresh
 * initialize; if that fails, exit is set and the loop ends.
 */
package ch.welrorel.nukimas2.gpgpu;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class ATIStreamThread extends Thread {

    private static final Logger _logger = Logger
        .getLogger(ATIStreamThread.class.getName());

    boolean initialized;
    volatile boolean exit;

    private final BlockingQueue<TaskRunner> _queue = new LinkedBlockingQueue<TaskRunner>();

    @Override
    public void run() {

        try {
            initialize();
            initialized = true;
        }
        catch (ATIStreamException e) {
            _logger.log(Level.WARNING, "ATIStreamの初期化に失敗しました", e);
        }

        // Wakes ATIStream's static initializer whether initialization worked or not; it then reads
        // initialized.
        synchronized (this) {
            notifyAll();
        }

        if (!initialized) {
            return;
        }

        while (!exit) {
            try {
                // The one-second poll bounds how long the loop takes to notice exit turning true.
                TaskRunner runner = _queue.poll(1, TimeUnit.SECONDS);
                if (runner != null) {
                    runner.run();
                }
            }
            catch (ATIStreamException e) {
                _logger
                    .log(Level.WARNING, "ATIStreamタスクの実行中にエラーが発生しました", e);
                try {
                    exit();
                    initialize();
                    _logger.info("ATIStreamデバイスを再初期化しました");
                }
                catch (ATIStreamException e1) {
                    _logger
                        .log(Level.WARNING, "ATIStreamの再初期化に失敗しました", e1);
                    exit = true;
                }
            }
            catch (Throwable t) {
                _logger
                    .log(Level.WARNING, "ATIStreamタスクの実行中にエラーが発生しました", t);
            }
        }

        // Releases the device on the way out of the loop, for both a normal end and a failed
        // reinitialization.
        exit();

    }

    private native void initialize() throws ATIStreamException;

    private native void exit();

    class TaskRunner {

        /**
         * Capacity 1 is enough because run puts exactly one element, once.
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
                // The put in finally signals the caller for success and failure alike; _error is
                // set before it, so the caller sees it.
                _wait.put(this);
            }
        }

        void waitForCompletion() throws InterruptedException {
            // Waits in steps, so that a task the ended thread will never run does not hold its
            // caller.
            while (_wait.poll(1, TimeUnit.SECONDS) == null) {
                if (!ATIStreamThread.this.isAlive() && _wait.isEmpty()) {
                    throw new IllegalStateException("ATIStream is not available.");
                }
            }
            // Runnable.run declares no checked exceptions, so anything stored is rethrown as
            // either a RuntimeException or an Error.
            if (_error instanceof RuntimeException) {
                throw (RuntimeException) _error;
            }
            if (_error != null) {
                throw (Error) _error;
            }
        }

    }

}
