/*
 * Gives callers one worker thread that owns the ATIStream device. Class initialization loads the
 * native library, starts that thread and waits until it has tried to initialize the device; the
 * thread is kept only if that worked. Callers check isAvailable, then pass work to invokeAndWait,
 * which queues it on that thread and blocks until it ends.
 */
package ch.welrorel.nukimas2.gpgpu;

import java.util.logging.Logger;

public class ATIStream {

    private static final Logger _logger = Logger.getLogger(ATIStream.class
        .getName());

    private static ATIStreamThread _thread;

    static {
        ATIStreamThread thread;

        try {
            System.loadLibrary("nukimas2_atistream");
            thread = new ATIStreamThread();
            // The lock is taken before start, so the thread's notifyAll, which needs the same
            // lock, cannot come before wait has begun.
            synchronized (thread) {
                thread.start();
                try {
                    thread.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        catch (UnsatisfiedLinkError e) {
            thread = null;
        }

        if (thread != null && thread.initialized) {
            _thread = thread;
            _logger.info("ATIStream対応デバイスを検出しました。GPU支援オプションが利用可能です。");
        }
        else {
            _thread = null;
            _logger.info("ATIStream対応デバイスを検出できませんでした。");
        }
    }

    public static boolean isAvailable() {
        // exit turns true once the thread gives up after a failed reinitialization, so
        // availability can be lost later.
        return _thread != null && !_thread.exit;
    }

    public static boolean isATIStreamThread() {
        // Lets code tell whether it already runs on the device thread.
        return Thread.currentThread() == _thread;
    }

    public static void invokeAndWait(Runnable task)
        throws InterruptedException {
        if (!isAvailable()) {
            throw new IllegalStateException("ATIStream is not available.");
        }
        // Creating the TaskRunner enqueues the task. The caller then blocks until the task has
        // finished, and gets what it threw.
        _thread.new TaskRunner(task).waitForCompletion();
    }

}
