package co.lornevo.conc;

import clojure.lang.Counted;

import java.util.Iterator;
import java.util.Objects;

/**
 * A lock-free FIFO queue of non-null values, backed by a {@link Deque}.
 */
public final class Queue implements Iterable<Object>, Counted {
    private final Deque deque = new Deque();

    /**
     * Adds an {@link Object} to the end of the queue.
     *
     * @param value The concrete value.
     * @return The link the value was attached to.
     * @throws NullPointerException If an attempt is made to add null.
     */
    public Link add(Object value) {
        // null is rejected because poll uses null to mean an empty queue.
        Objects.requireNonNull(value, "Queue does not permit null values");
        ValueLink link = new ValueLink(value);
        // A fresh ValueLink is pending and not yet visible to other threads, so this add succeeds.
        deque.add(link);
        // The caller can later take the value out early through Link.remove.
        return link;
    }

    /**
     * Removes the head of the queue and returns its value.
     *
     * @return The value, or null if the queue was empty.
     */
    public Object poll() {
        Link link = deque.poll();
        if (link == null) {
            return null;
        } else {
            // The cast holds because the deque is private and only ValueLinks are added to it.
            return ((ValueLink) link).getValue();
        }
    }

    public int size() {
        return deque.size();
    }

    public boolean isEmpty() {
        return deque.isEmpty();
    }

    @Override
    public int count() {
        return size();
    }

    /**
     * Iterator over the values in the queue, reflecting concurrent changes as it goes.
     *
     * @return An iterator over the values.
     */
    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private final Iterator<Link> inner = deque.iterator();

            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Object next() {
                ValueLink link = (ValueLink) inner.next();
                return link.getValue();
            }
        };
    }
}
