/*
 * Stress-tests Deque and Queue from four threads at once, over ten rounds. runAll gives each
 * thread id its own task and gathers the objects each task took. countOnce fails if any object
 * turns up in two lists, comparing by identity, and returns the total. The deque test then checks
 * that the number of links left agrees three ways: links not marked removed, size(), and a full
 * iteration. The queue test counts the values still queued together with those polled, so every
 * added value must be seen exactly once.
 */
package co.lornevo.conc;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntFunction;

import static org.junit.jupiter.api.Assertions.*;

class ConcurrencyTest {
    /**
     * In the queue test the even ids 0 and 2 add and the odd ids poll, so each round adds 2 × 5000
     * = 10000 values.
     */
    private static final int THREADS = 4, PER_THREAD = 5000, ROUNDS = 10;

    /** Runs one task per thread at once and returns what each took. */
    private static List<List<Object>> runAll(IntFunction<List<Object>> task) throws Exception {
        // One pool thread per task lets all tasks run at the same time rather than one after
        // another.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Callable<List<Object>>> tasks = new ArrayList<>();
            for (int t = 0; t < THREADS; t++) {
                int id = t;
                tasks.add(() -> task.apply(id));
            }
            List<List<Object>> taken = new ArrayList<>();
            // invokeAll waits for every task. get rethrows a failure from inside a task, assertion
            // errors included, wrapped in ExecutionException, so the test fails.
            for (Future<List<Object>> f : pool.invokeAll(tasks)) {
                taken.add(f.get());
            }
            return taken;
        } finally {
            // Shutting down in finally frees the threads even when a task failed.
            pool.shutdown();
        }
    }

    /** Checks that nothing was taken twice and returns how many were taken. */
    private static int countOnce(List<List<Object>> taken) {
        // An identity set catches the same object taken twice without mixing up distinct objects
        // that happen to be equal.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<Object> part : taken) {
            for (Object o : part) {
                assertTrue(seen.add(o), "taken twice: " + o);
            }
        }
        return seen.size();
    }

    @Test
    void dequeKeepsEveryLinkUnderAllOperations() throws Exception {
        for (int round = 0; round < ROUNDS; round++) {
            Deque deque = new Deque();
            List<TestLink> all = Collections.synchronizedList(new ArrayList<>());
            int seed = round;
            List<List<Object>> taken = runAll(id -> {
                // The seed is built from the round and the id, so each thread's choice of
                // operations repeats from run to run; only the interleaving between threads
                // varies.
                Random random = new Random(seed * THREADS + id);
                List<TestLink> mine = new ArrayList<>();
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < PER_THREAD; i++) {
                    TestLink link = new TestLink(id + ":" + i);
                    assertTrue(i % 2 == 0 ? deque.add(link) : deque.addFirst(link));
                    mine.add(link);
                    // Only values 0, 1 and 2 of the eight take something, so on average the deque
                    // grows within each round.
                    int op = random.nextInt(8);
                    Link got = null;
                    if (op == 0) {
                        got = deque.poll();
                    } else if (op == 1) {
                        got = deque.pollEnd();
                    } else if (op == 2) {
                        // The chosen link may already have been taken by any thread, in which case
                        // remove returns false and nothing is recorded.
                        Link earlier = mine.get(random.nextInt(mine.size()));
                        got = deque.remove(earlier) ? earlier : null;
                    }
                    if (got != null) {
                        out.add(got);
                    }
                }
                // all is a synchronized list because the four tasks append to it concurrently.
                all.addAll(mine);
                return out;
            });

            // Example: if the tasks took 6000 distinct links in total, 20000 − 6000 = 14000 must
            // still be in the deque.
            int left = THREADS * PER_THREAD - countOnce(taken);
            int notRemoved = 0, iterated = 0;
            for (TestLink link : all) {
                notRemoved += link.isRemoved() ? 0 : 1;
            }
            for (Link link : deque) {
                iterated++;
            }
            assertEquals(left, notRemoved, "round " + round);
            assertEquals(left, deque.size(), "round " + round);
            assertEquals(left, iterated, "round " + round);
        }
    }

    @Test
    void queueHandsEachValueOutOnce() throws Exception {
        for (int round = 0; round < ROUNDS; round++) {
            Queue queue = new Queue();
            List<List<Object>> taken = runAll(id -> {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < PER_THREAD; i++) {
                    // A polling thread may find the queue empty at that moment; that null is
                    // skipped, not counted.
                    if (id % 2 == 0) {
                        queue.add(id * PER_THREAD + i);
                    } else {
                        Object v = queue.poll();
                        if (v != null) {
                            out.add(v);
                        }
                    }
                }
                return out;
            });

            List<Object> rest = new ArrayList<>();
            // The values still queued are counted as one more part, so that they are also checked
            // against repeats.
            queue.forEach(rest::add);
            taken.add(rest);
            assertEquals(THREADS / 2 * PER_THREAD, countOnce(taken), "round " + round);
            assertEquals(rest.size(), queue.size(), "round " + round);
        }
    }
}
