package co.lornevo.conc;

/**
 * A {@link Link} that holds a value.
 *
 * @see Queue
 */
public class ValueLink extends Link {

    private final Object value;

    public ValueLink(Object value) {
        // Queue only passes non-null values. The value never changes afterwards.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
