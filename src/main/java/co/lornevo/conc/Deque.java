package co.lornevo.conc;

import clojure.lang.Counted;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A lock-free, thread safe, ordered, doubly-linked deque of {@link Link}s.
 * <p>
 * Each Link records the deque it belongs to. A Link can only be added while it is
 * pending, and once removed it stays removed, so a Link is part of at most one deque
 * and is removed at most once.
 * <p>
 * Links can be added and removed while the deque is being iterated. The size is kept
 * in a counter and is only a snapshot.
 */
public final class Deque implements Iterable<Link>, Counted {
    /**
     * Marker values for Link.deque, compared only by identity; they have no head or tail and hold
     * no links.
     */
    public static final Deque PENDING = new Deque(false);
    public static final Deque REMOVED = new Deque(false);

    /**
     * Sentinel head node. It holds no value and is its own prev.
     */
    public final Link head;
    /**
     * Starting point for appending. It is not guaranteed to be the actual last link.
     */
    volatile Link tail;

    /**
     * The number of links in this deque, updated after each add and remove.
     */
    volatile int size;

    /**
     * Gives an atomic getAndAdd on the volatile size field, so concurrent adds and removes never
     * lose a count.
     */
    private static final VarHandle SIZE;

    static {
        try {
            SIZE = MethodHandles.lookup().findVarHandle(Deque.class, "size", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Deque(boolean create) {
        if (create) {
            head = new Link();
            // The head is its own prev, which is what isHead checks. Its next is itself from the
            // Link constructor, so an empty deque is a head that is also the last link.
            head.prev = head;
            tail = head;
        } else {
            head = null;
            tail = null;
        }
    }

    public Deque() {
        this(true);
    }

    /**
     * Adds a {@link Link} to the end of the deque.
     *
     * @param linkIn The link to append.
     * @return Whether or not the link was added; false if it was not pending.
     */
    public boolean add(Link linkIn) {
        // Claim the link for this deque; only a pending link can be added.
        if (!linkIn.casDeque(PENDING, this)) {
            return false;
        }

        // Only a hint: another thread may have appended since it was written.
        Link tl = tail;

        // Walk from the tail hint to the real last link.
        Link n = tl.getNextRaw();
        while (true) {
            // A link whose next is not itself is not the last one, so keep moving forward.
            if (n != tl) {
                tl = n;
                n = tl.getNextRaw();
                continue;
            }

            // Set before the CAS publishes the link, so a thread that reaches it through next
            // already sees its prev.
            linkIn.prev = tl;
            if (tl.casNext(tl, linkIn)) {
                // A plain write after the CAS. Concurrent adders may leave it pointing at an
                // earlier link; the walk above corrects for that.
                tail = linkIn;
                // Counted only after linking, so size can briefly lag behind the links a reader
                // can see.
                SIZE.getAndAdd(this, 1);
                return true;
            } else {
                // Another link was appended first; keep walking.
                n = tl.getNextRaw();
            }
        }
    }

    /**
     * Adds a {@link Link} right after the head of the deque.
     *
     * @param linkIn The link to add to the front.
     * @return Whether or not the link was added; false if it was not pending.
     */
    public boolean addFirst(Link linkIn) {
        if (!linkIn.casDeque(PENDING, this)) {
            return false;
        } else {
            linkIn.prev = head;
        }

        Link next = head.getNextRaw();
        while (true) {
            if (next == head) {
                // Empty deque: the new link is also the last one.
                if (head.casNext(next, linkIn)) {
                    SIZE.getAndAdd(this, 1);
                    tail = linkIn;
                    return true;
                } else {
                    next = head.getNextRaw();
                }
            } else {
                linkIn.next = next;
                if (head.casNext(next, linkIn)) {
                    SIZE.getAndAdd(this, 1);
                    // Until this runs, next.prev still points at the head.
                    next.setPrev(linkIn);
                    return true;
                } else {
                    next = head.getNextRaw();
                }
            }
        }
    }

    /**
     * Removes the given Link from the deque. Once removed, the Link stays removed
     * regardless of how many times one tries to remove it.
     *
     * @param linkIn the link to remove
     * @return True if the Deque changed, false otherwise.
     */
    public boolean remove(Link linkIn) {
        // The head is never added, so it cannot be removed.
        if (linkIn == head) {
            return false;
        } else if (!linkIn.casDeque(this, REMOVED)) {
            // Not in this deque, or another thread removed it already.
            return false;
        }
        // Counted as soon as the link is marked, before it is unlinked.
        SIZE.getAndAdd(this, -1);

        Link lastLink = linkIn.getNextRaw();
        // Unlinking the last link would mean making its predecessor point to itself. It is left in
        // place instead, and getNext and pollEnd step over it.
        if (lastLink == linkIn) {
            // The removed link is the last one; it stays in the chain and is skipped.
            return true;
        } else {
            // Find the first following link that is not removed, or the last link.
            while (lastLink.isRemoved()) {
                Link nextLink = lastLink.getNextRaw();
                if (nextLink != lastLink) {
                    lastLink = nextLink;
                } else {
                    break;
                }
            }
            // Find the nearest preceding link that is not removed.
            Link startScan = linkIn.getPrev();
            // Stops at the head at the latest, because the head is never marked removed.
            while (startScan.isRemoved()) {
                startScan = startScan.getPrev();
            }
            // Unlink everything in between.
            // Only if all links from startScan's next up to linkIn are removed: a link
            // that addFirst put after the head must not be cut out.
            Link expect = startScan.getNextRaw(), n = expect;
            // Checks that every link between startScan and linkIn is removed.
            while (n != linkIn && n.isRemoved() && !n.isLast()) {
                n = n.getNextRaw();
            }
            // The CAS fails if startScan's next changed meanwhile. The link then stays in the
            // chain, marked removed and skipped by readers, and true is still returned because the
            // marking succeeded.
            if (n == linkIn && startScan.casNext(expect, lastLink)) {
                lastLink.setPrev(startScan);
            }
            return true;
        }
    }

    /**
     * Removes and returns the first link, or null if the Deque is empty.
     *
     * @return Either null if the deque was empty, or the link removed.
     */
    public Link poll() {
        while (true) {
            // Skips removed links. null means no live link is left.
            Link l = head.getNext();
            if (l == null) {
                return null;
            }
            // false means another thread marked this link first.
            if (remove(l)) {
                return l;
            }
            // Another thread removed that link first; try the next one.
        }
    }

    /**
     * Removes and returns the last link, or null if the Deque is empty.
     *
     * @return Either null if the deque was empty, or the link removed.
     */
    public Link pollEnd() {
        while (true) {
            // Walk from the tail hint to the real last link.
            Link l = tail, n = l.getNextRaw();
            while (n != l) {
                l = n;
                n = l.getNextRaw();
            }
            // Step back over removed links.
            while (l.getDeque() == REMOVED) {
                l = l.prev;
            }
            if (l == head) {
                return null;
            }
            else if (remove(l)) {
                return l;
            }
        }
    }

    /**
     * Gets the approximate size of the Deque. Thread safe, no lock.
     *
     * @return The current value of the size counter.
     */
    public int size() {
        // An acquire read of a counter that may already be stale.
        return (int) SIZE.getAcquire(this);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int count() {
        return size();
    }

    /**
     * Iterates over the links that are not removed at the time each step is taken.
     * The iterator is meant for a single thread and does not support removal.
     *
     * @return The iterator which does not support removal.
     */
    @Override
    public Iterator<Link> iterator() {
        return new Iterator<Link>() {
            private Link cursor = head;
            // Computed eagerly, so the first link is fixed when the iterator is created.
            private Link next = advance();

            private Link advance() {
                // A link fetched here and removed before next() is called is still returned.
                Link nextLink = cursor.getNext();
                if (nextLink != null) {
                    cursor = nextLink;
                    return nextLink;
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Link next() {
                if (this.next == null) {
                    throw new NoSuchElementException();
                }
                Link output = this.next;
                this.next = advance();
                return output;
            }
        };
    }
}
