/*
 * Tests Queue on its own. Values of mixed types come out first in, first out, and poll returns
 * null when the queue is empty. Adding null throws with a fixed message. A value can be removed
 * through the Link returned by add, after which size, count, RT.count and forEach all show the
 * change.
 */
package co.lornevo.conc;

import clojure.lang.RT;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class QueueTest {

    @Test
    void pollsValuesFirstInFirstOut() {
        Queue queue = new Queue();
        assertNull(queue.poll());
        queue.add("a");
        queue.add(2);
        queue.add("c");
        assertEquals("a", queue.poll());
        assertEquals(2, queue.poll());
        assertEquals("c", queue.poll());
        assertNull(queue.poll());

        NullPointerException e = assertThrows(NullPointerException.class, () -> queue.add(null));
        assertEquals("Queue does not permit null values", e.getMessage());
        // The rejected null leaves nothing behind in the queue.
        assertTrue(queue.isEmpty());
    }

    @Test
    void sizeIterationAndRemovalByLink() {
        Queue queue = new Queue();
        assertTrue(queue.isEmpty());
        queue.add("a");
        Link b = queue.add("b");
        queue.add("c");
        assertEquals(3, queue.size());
        assertEquals(3, RT.count(queue));

        assertTrue(b.remove());
        // A second remove on the same link returns false, so a value is removed at most once.
        assertFalse(b.remove());
        assertEquals(2, queue.count());
        assertFalse(queue.isEmpty());
        List<Object> values = new ArrayList<>();
        queue.forEach(values::add);
        assertEquals(List.of("a", "c"), values);
        assertEquals("a", queue.poll());
        assertEquals("c", queue.poll());
        assertEquals(0, RT.count(queue));
    }
}
