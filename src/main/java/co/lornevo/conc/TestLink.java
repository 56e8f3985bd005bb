package co.lornevo.conc;

/**
 * A {@link Link} carrying a public id, for testing {@link Deque}.
 */
public class TestLink extends Link {
    public final Object id;

    /**
     * Leaves id null, which toString then prints as id=null.
     */
    public TestLink() {
        this.id = null;
    }

    public TestLink(Object id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TestLink{id=" + id + '}';
    }
}
