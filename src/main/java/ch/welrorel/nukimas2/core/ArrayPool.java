/*
 * Recycles int arrays by length, with one queue for each length. get takes a pooled array or
 * allocates a new one. put zero-fills an array and keeps it unless that length already holds
 * MAX_QUEUE_SIZE arrays.
 */
package ch.welrorel.nukimas2.core;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArrayPool {
    private static final Logger _logger = Logger.getLogger(ArrayPool.class.getName());

    private static final int MAX_QUEUE_SIZE = 32;

    private static class PoolQueue {
        final int _arraySize;

        final ConcurrentLinkedQueue<int[]> _queue = new ConcurrentLinkedQueue<int[]>();
        /**
         * Counts the arrays in the queue; ConcurrentLinkedQueue.size would walk the whole queue.
         */
        final AtomicInteger _count = new AtomicInteger();

        PoolQueue(int arraySize) {
            _arraySize = arraySize;
        }

        int[] get() {
            int[] array = _queue.poll();

            if (array != null) {
                _count.decrementAndGet();
            } else {
                array = new int[_arraySize];
            }

            return array;
        }

        void put(int[] array) {
            if (_count.get() < MAX_QUEUE_SIZE) {
                // Zeroed on return, so an array from get is all zeros just like a newly allocated
                // one.
                Arrays.fill(array , 0);

                _queue.add(array);
                _count.incrementAndGet();
            } else {
                _logger.log(Level.INFO, String.format("queue is reached to max size: int[%d]", _arraySize));
            }
        }
    }

    private static final ConcurrentHashMap<Integer, PoolQueue> _map = new ConcurrentHashMap<Integer, PoolQueue>();

    private static PoolQueue getQueue(int size) {
        Integer key = size;

        if (!_map.containsKey(key)) {
            // putIfAbsent keeps the first queue if two threads create one for the same size at
            // once.
            _map.putIfAbsent(key, new PoolQueue(size));
        }

        return _map.get(key);
    }

    public static int[] get(int size) {
        return getQueue(size).get();
    }

    public static void put(int[] array) {
        getQueue(array.length).put(array);
    }
}
