/*
 * Wraps a ConcurrentLinkedQueue so any thread can put items, and a consumer drains them through
 * poller without waiting.
 */
package riven.classpath;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A queue that is safe between threads. */
public class SimpleBlockingQueue<T> {

    private final Queue<T> queue = new ConcurrentLinkedQueue<>();

    public void put(T item) {
        queue.add(item);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Takes out what is queued, without blocking, as it is iterated. */
    public Iterable<T> poller() {
        // Each call to iterator() builds a fresh iterator that removes items from the shared queue
        // as it goes.
        return () -> new Iterator<T>() {
            // The iterator polls one item ahead when it is created. Once a poll returns null the
            // iteration is over, and items put after that wait for the next iteration.
            private T next = queue.poll();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public T next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                T item = next;
                next = queue.poll();
                return item;
            }
        };
    }

}
