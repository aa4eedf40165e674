/*
 * Gives callers one worker thread that owns the CUDA device. Class initialization loads the native
 * library, starts that thread and blocks until it has tried to initialize the device, keeping it
 * only on success. invokeAndWait queues a task on it and blocks until the task ends, rethrowing
 * its failure.
 */
package ch.welrorel.nukimas2.gpgpu;

import java.util.logging.Logger;

public class Cuda {

    private static final Logger _logger = Logger
        .getLogger(Cuda.class.getName());

    private static CudaThread _thread;

    static {
        CudaThread thread;

        try {
            System.loadLibrary("nukimas2_cuda");
            thread = new CudaThread();
            // The lock is held across start, so the thread cannot call notifyAll before this wait
            // begins.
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
            _logger.info("CUDA対応デバイスを検出しました。GPU支援オプションが利用可能です。");
        }
        else {
            _thread = null;
            _logger.info("CUDA対応デバイスを検出できませんでした。");
        }
    }

    public static boolean isAvailable() {
        // exit is set once reinitialization fails, after which tasks are refused.
        return _thread != null && !_thread.exit;
    }

    public static boolean isCudaThread() {
        return Thread.currentThread() == _thread;
    }

    public static void invokeAndWait(Runnable task) throws InterruptedException {
        if (!isAvailable()) {
            throw new IllegalStateException("CUDA is not available.");
        }
        // The task is queued, then this call blocks until it has run, and throws what it threw.
        _thread.new TaskRunner(task).waitForCompletion();
    }

}
