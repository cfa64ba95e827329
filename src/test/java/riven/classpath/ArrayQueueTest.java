/*
 * Checks that ArrayQueue keeps first-in-first-out order while its front wraps around and it grows
 * past the 4 given to the constructor. It also checks that remove on an empty queue throws
 * NoSuchElementException while poll returns null.
 */
package riven.classpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class ArrayQueueTest {

    @Test
    void firstInFirstOutAcrossWrapAroundAndGrowth() {
        ArrayQueue<Integer> queue = new ArrayQueue<>(4);
        int next = 0, expected = 0;
        // Each round adds 5 and removes 3, so sizes go 2, 4, 6; the first round already adds more
        // than 4.
        for (int round = 0; round < 3; round++) {
            // take fewer than are added, so the front moves round the ring while it fills and grows
            for (int i = 0; i < 5; i++) {
                queue.add(next++);
            }
            for (int i = 0; i < 3; i++) {
                assertEquals(expected++, queue.remove());
            }
        }
        // 15 added minus 9 removed leaves 6.
        assertEquals(next - expected, queue.size());
        while (!queue.isEmpty()) {
            assertEquals(expected++, queue.poll());
        }
        // Every one of the 15 values came out, in order.
        assertEquals(next, expected);
    }

    @Test
    void emptyQueueThrowsOnRemoveAndPollsNull() {
        ArrayQueue<String> queue = new ArrayQueue<>();
        assertThrows(NoSuchElementException.class, queue::remove);
        assertNull(queue.poll());
        queue.add("a");
        // Emptying the queue again must restore the empty behaviour.
        queue.remove();
        assertTrue(queue.isEmpty());
        assertThrows(NoSuchElementException.class, queue::remove);
    }
}
