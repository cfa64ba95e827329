/*
 * Holds a first-in first-out queue in a ring. addLast stores at slot (first + size) modulo the
 * array length, and pollFirst reads at first and then moves first forward. When the array is full,
 * addLast copies the elements in queue order into an array twice as long and resets first to 0.
 * removeFirst is pollFirst, except that it throws on empty instead of returning null.
 */
package riven.classpath;

import java.util.NoSuchElementException;

/**
 * Ring buffer that doubles its array when full. Elements are added at the back and taken from the
 * front.
 */
public class CircularArrayList<T> {

    /**
     * The occupied slots run from first through size - 1 further on, wrapping past the end of the
     * array.
     */
    private Object[] items;
    private int first;
    private int size;

    public CircularArrayList() {
        this(16);
    }

    public CircularArrayList(int initialCapacity) {
        // The length is at least 1, so doubling always adds room and the modulo never divides by
        // zero.
        this.items = new Object[Math.max(1, initialCapacity)];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void addLast(T value) {
        if (size == items.length) {
            Object[] grown = new Object[items.length * 2];
            for (int i = 0; i < size; i++) {
                // The copy unwraps the ring. With length 4, first 2 and size 4, old slots 2, 3, 0
                // and 1 land in 0, 1, 2 and 3.
                grown[i] = items[(first + i) % items.length];
            }
            items = grown;
            first = 0;
        }
        items[(first + size) % items.length] = value;
        size++;
    }

    public T removeFirst() throws NoSuchElementException {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        return pollFirst();
    }

    /** Returns null when empty. */
    @SuppressWarnings("unchecked")
    public T pollFirst() {
        if (size == 0) {
            return null;
        }
        T value = (T) items[first];
        // Clearing the slot drops the array's reference, so the removed object is not kept
        // reachable.
        items[first] = null;
        first = (first + 1) % items.length;
        size--;
        return value;
    }

}
