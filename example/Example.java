/*
 * Shows the library in use. A Queue gets three values, and the middle one is removed through the
 * Link that its add returned, with Clojure's RT.count printed before and after. The queue is then
 * drained by polling until null. A Deque is built from TestLinks with add and addFirst, printed in
 * iteration order, and one link is taken from each end.
 */
import clojure.lang.RT;
import co.lornevo.conc.Deque;
import co.lornevo.conc.Link;
import co.lornevo.conc.Queue;
import co.lornevo.conc.TestLink;

/**
 * A first look at the library: a Queue of values and a Deque of TestLinks.
 */
public class Example {
    public static void main(String[] args) {
        Queue queue = new Queue();
        queue.add("first");
        Link second = queue.add("second");
        queue.add("third");
        System.out.println("queued 3, Clojure count: " + RT.count(queue));
        System.out.println("removed \"second\" by its link: " + second.remove());
        System.out.println("Clojure count now: " + RT.count(queue));
        // poll returns null once nothing is left, which ends the loop; null can never be a real
        // value because add rejects it.
        for (Object value = queue.poll(); value != null; value = queue.poll()) {
            System.out.println("polled: " + value);
        }
        System.out.println("empty: " + queue.isEmpty());

        Deque deque = new Deque();
        deque.add(new TestLink("b"));
        deque.add(new TestLink("c"));
        deque.addFirst(new TestLink("a"));
        System.out.print("deque:");
        for (Link link : deque) {
            System.out.print(" " + link);
        }
        System.out.println();
        System.out.println("poll: " + deque.poll() + ", pollEnd: " + deque.pollEnd() + ", size: " + deque.size());
    }
}
