/*
 * Single-threaded checks of Deque built from TestLinks. ids reads the ids in iteration order, and
 * dequeOf appends the given links one by one. The tests cover several things: add and addFirst
 * refusing links that are already placed or removed, remove succeeding once and only for the
 * deque's own links, poll and pollEnd skipping removed links at either end, size and count
 * agreeing with RT.count, an iterator that has already fetched the next link, and getNext walking
 * past removed links.
 */
package co.lornevo.conc;

import clojure.lang.RT;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class DequeTest {

    private static List<Object> ids(Deque deque) {
        List<Object> out = new ArrayList<>();
        for (Link link : deque) {
            // The cast assumes that every link in the deque is a TestLink.
            out.add(((TestLink) link).id);
        }
        return out;
    }

    private static Deque dequeOf(Link... links) {
        Deque deque = new Deque();
        for (Link link : links) {
            deque.add(link);
        }
        return deque;
    }

    @Test
    void addAppendsAndAddFirstPrepends() {
        Deque deque = new Deque();
        TestLink b = new TestLink("b");
        assertTrue(deque.addFirst(b));
        assertTrue(deque.add(new TestLink("c")));
        assertTrue(deque.addFirst(new TestLink("a")));
        assertEquals(List.of("a", "b", "c"), ids(deque));

        // A link already in a deque, or removed, is not pending any more.
        assertFalse(deque.add(b));
        // b already belongs to the first deque, so a fresh deque also refuses it.
        assertFalse(new Deque().addFirst(b));
        b.remove();
        assertFalse(deque.add(b));
        assertFalse(deque.addFirst(b));
        assertEquals(List.of("a", "c"), ids(deque));
        assertEquals(2, deque.size());
    }

    @Test
    void removeWorksOnceAndOnlyOnOwnLinks() {
        TestLink a = new TestLink("a"), b = new TestLink("b"), c = new TestLink("c");
        Deque deque = dequeOf(a, b, c);
        TestLink other = new TestLink("other");
        // other lives in a second deque, so it must not be removable through this one.
        new Deque().add(other);

        assertTrue(deque.remove(b));
        assertFalse(deque.remove(b));
        assertFalse(b.remove());
        assertTrue(b.isRemoved());
        // Removal moves a link to the shared Deque.REMOVED marker instead of leaving it with no
        // deque.
        assertSame(Deque.REMOVED, b.getDeque());

        assertFalse(deque.remove(other));
        // A link that was never added is refused both by the deque and by its own remove.
        assertFalse(deque.remove(new TestLink()));
        assertFalse(new TestLink().remove());
        // The head sentinel cannot be removed.
        assertFalse(deque.remove(deque.head));
        assertFalse(other.isRemoved());
        assertEquals(List.of("a", "c"), ids(deque));
    }

    @Test
    void pollAndPollEndTakeFromEitherEnd() {
        assertNull(new Deque().poll());
        assertNull(new Deque().pollEnd());

        TestLink a = new TestLink("a"), b = new TestLink("b"), c = new TestLink("c"), d = new TestLink("d");
        Deque deque = dequeOf(a, b, c, d);
        assertSame(a, deque.poll());
        assertSame(d, deque.pollEnd());
        assertTrue(a.isRemoved());
        assertTrue(d.isRemoved());

        // d, removed, stays in the chain as the last link; both ends skip removed links.
        c.remove();
        // With a and d polled and c removed, b is the only live link, so pollEnd passes over d and
        // c to reach it.
        assertSame(b, deque.pollEnd());
        assertNull(deque.pollEnd());
        assertNull(deque.poll());

        // Links added after removed ones at the end are still found.
        TestLink e = new TestLink("e");
        deque.add(e);
        // e is found at the end even though removed links sit before it in the chain.
        assertSame(e, deque.pollEnd());
        assertNull(deque.poll());
    }

    @Test
    void sizeAndClojureCountFollowChanges() {
        Deque deque = new Deque();
        assertTrue(deque.isEmpty());
        TestLink a = new TestLink("a");
        deque.add(a);
        deque.addFirst(new TestLink("b"));
        assertEquals(2, deque.size());
        assertEquals(2, deque.count());
        assertEquals(2, RT.count(deque));
        assertFalse(deque.isEmpty());

        a.remove();
        // a was removed directly and b is taken by poll, leaving nothing.
        deque.poll();
        assertEquals(0, RT.count(deque));
        assertTrue(deque.isEmpty());
    }

    @Test
    void iteratorHoldsOneLinkAhead() {
        TestLink a = new TestLink("a"), b = new TestLink("b"), c = new TestLink("c");
        Deque deque = dequeOf(a, b, c);

        Iterator<Link> it = deque.iterator();
        assertSame(a, it.next());
        // b is already held: it is returned although removed; c further on is skipped.
        b.remove();
        c.remove();
        TestLink d = new TestLink("d");
        deque.add(d);
        assertSame(b, it.next());
        assertSame(d, it.next());
        // After d nothing is left, because c was removed before the iterator reached it.
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);

        // Once at the end, later links are not seen.
        deque.add(new TestLink("e"));
        assertFalse(it.hasNext());
    }

    @Test
    void getNextSkipsRemovedLinks() {
        TestLink a = new TestLink("a"), b = new TestLink("b"), c = new TestLink("c");
        Deque deque = dequeOf(a, b, c);
        assertTrue(deque.head.isHead());
        assertFalse(a.isHead());
        assertTrue(c.isLast());
        assertFalse(b.isLast());

        b.remove();
        // Removing b leaves a as head's first live link, unaffected.
        assertSame(a, deque.head.getNext());
        assertSame(c, a.getNext());
        assertNull(c.getNext());

        c.remove();
        // With b and c both removed, a has no live successor left.
        assertNull(a.getNext());
        a.remove();
        // Once every link is removed, the head sees nothing after it.
        assertNull(deque.head.getNext());
    }
}
