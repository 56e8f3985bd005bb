package co.lornevo.conc;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * An entry of a {@link Deque}. A Link knows which deque it belongs to: it starts out
 * pending, belongs to a deque once added, and is marked removed afterwards.
 *
 * @see Deque
 */
public class Link {
    /**
     * Next link in the deque; a link pointing to itself is the last one.
     */
    volatile Link next;
    // Previous link in the deque; the head points to itself.
    volatile Link prev;
    /**
     * The deque this link belongs to, or {@link Deque#PENDING} / {@link Deque#REMOVED}.
     */
    volatile Deque deque = Deque.PENDING;

    /**
     * Give compareAndSet and acquire reads on the next and deque fields.
     */
    private static final VarHandle NEXT;
    private static final VarHandle DEQUE;

    static {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            NEXT = l.findVarHandle(Link.class, "next", Link.class);
            DEQUE = l.findVarHandle(Link.class, "deque", Deque.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Link() {
        // A new link points to itself, so it counts as last until linked in.
        next = this;
    }

    /**
     * Gets the next link as stored, including removed links.
     *
     * @return The stored next link; this link itself if it is the last one.
     */
    public Link getNextRaw() {
        return (Link) NEXT.getAcquire(this);
    }

    /**
     * Gets the deque this link currently belongs to.
     */
    public Deque getDeque() {
        return (Deque) DEQUE.getAcquire(this);
    }

    /**
     * @return Whether or not this link has been removed.
     */
    public boolean isRemoved() {
        return getDeque() == Deque.REMOVED;
    }

    public Link getPrev() {
        return prev;
    }

    /**
     * @param linkIn The link to set as prev.
     */
    public void setPrev(Link linkIn) {
        this.prev = linkIn;
    }

    /**
     * Atomically replaces next if it is the expected link.
     *
     * @param expect The expected next link.
     * @param update The new next link.
     * @return Whether or not next was replaced.
     */
    public boolean casNext(Link expect, Link update) {
        return NEXT.compareAndSet(this, expect, update);
    }

    public boolean casDeque(Deque expect, Deque update) {
        return DEQUE.compareAndSet(this, expect, update);
    }

    /**
     * @return Whether or not the link is the head of a deque.
     */
    public boolean isHead() {
        // Only the head is set to be its own prev. A link that was never added has a null prev.
        return prev == this;
    }

    /**
     * @return Whether or not this link's next is itself.
     */
    public boolean isLast() {
        return getNextRaw() == this;
    }

    /**
     * Removes this link from the deque it belongs to.
     *
     * @return False if the link was pending or already removed, otherwise the result
     * of {@link Deque#remove(Link)}.
     */
    public boolean remove() {
        // Read once, so the check and the call below use the same owner.
        Deque owner = getDeque();
        if (owner == Deque.PENDING || owner == Deque.REMOVED) {
            return false;
        }

        // May still return false if another thread removes the link first.
        return owner.remove(this);
    }

    /**
     * Gets the next link that is not removed.
     *
     * @return The next non-removed link, or null if there is none.
     */
    public Link getNext() {
        Link l = this;
        while (true) {
            Link n = l.getNextRaw();
            if (n == l) {
                return null;
            }
            else if (!n.isRemoved()) {
                return n;
            }
            // n is removed, so keep walking past it.
            l = n;
        }
    }
}
