/*
 * Hands out device memory buffers from a pool shared by all instances and touched only on the CUDA
 * thread. The constructor takes count buffers of at least size bytes each, reusing pooled blocks
 * and allocating only when the pool is empty or a block is too small; release returns them to the
 * pool's head.
 */
package ch.welrorel.nukimas2.gpgpu;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class CudaMem {

    private static final Logger _logger = Logger.getLogger(CudaMem.class
        .getName());

    private static class MemEntry {

        private final int size;
        private final long ptr;

        private MemEntry(int size) {
            this.size = size;
            ptr = malloc(size);
            _logger.info(String.format("CUDAデバイス上のメモリを確保しました: %dバイト", size));
        }

        private void free() {
            CudaMem.free(ptr);
            _logger.info(String.format("CUDAデバイス上のメモリを解放しました: %dバイト", size));
        }

    }

    /**
     * Blocks are freed only when swapped for a bigger one in the constructor.
     */
    private static LinkedList<MemEntry> _pool = new LinkedList<MemEntry>();

    private static native long malloc(int size) throws CudaException;

    private static native void free(long ptr) throws CudaException;

    static void resetPool() {
        // Drops every pooled entry without freeing it, so the next constructor allocates anew
        // after the device is reinitialized.
        assert Cuda.isCudaThread();
        _pool.clear();
    }

    private final List<MemEntry> _inUse = new ArrayList<MemEntry>();

    /**
     * ptrs[i] is the device address of buffer i, and a reused block may be larger than size.
     */
    public final long[] ptrs;

    public CudaMem(int size, int count) {
        assert Cuda.isCudaThread();
        ptrs = new long[count];
        try {
            for (int i = 0; i < count; i++) {
                MemEntry me = _pool.poll();
                if (me == null) {
                    me = new MemEntry(size);
                }
                else if (me.size < size) {
                    me.free();
                    me = new MemEntry(size);
                }
                ptrs[i] = me.ptr;
                _inUse.add(me);
            }
        }
        catch (CudaException e) {
            // Returns the blocks already taken to the pool before rethrowing, so a failed
            // allocation keeps none of them.
            release();
            throw e;
        }
    }

    public void release() {
        assert Cuda.isCudaThread();
        while (_inUse.size() > 0) {
            // Taking from the end and pushing on the front keeps their order: in use [A,B,C] gives
            // a pool starting A,B,C. ptrs still hold these addresses afterwards, though another
            // CudaMem may now receive them.
            _pool.addFirst(_inUse.remove(_inUse.size() - 1));
        }
    }

    @Override
    protected void finalize() {
        // Only warns; the blocks are not returned to the pool here.
        if (_inUse.size() > 0) {
            _logger.warning("BUG: CudaMemの解放忘れを検出しました。");
        }
    }

}
