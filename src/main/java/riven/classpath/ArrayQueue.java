/*
 * A first-in first-out queue built on CircularArrayList: add appends at the tail, and remove and
 * poll both take from the head, so elements leave in the order they were added.
 */
package riven.classpath;

import java.util.NoSuchElementException;

public class ArrayQueue<T> {

    private final CircularArrayList<T> backing;

    public ArrayQueue() {
        this.backing = new CircularArrayList<T>();
    }

    public ArrayQueue(int initialCapacity) {
        this.backing = new CircularArrayList<T>(initialCapacity);
    }

    public int size() {
        return backing.size();
    }

    public boolean isEmpty() {
        return backing.isEmpty();
    }

    public void add(T value) throws NoSuchElementException {
        backing.addLast(value);
    }

    /** Removes the element at the front of this queue. */
    public T remove() throws NoSuchElementException {
        return backing.removeFirst();
    }

    /**
     * What remove and poll do on an empty queue is decided by CircularArrayList's removeFirst and
     * pollFirst.
     */
    public T poll() {
        return backing.pollFirst();
    }

}
