package lazy;

/**
 * A value made on first use and kept: what Injector.inject hands out.
 */
public final class LazyValue<T> {

    public interface Factory<T> {
        T create();
    }

    private final Factory<T> factory;
    private T value;
    private boolean made;

    public LazyValue(Factory<T> factory) {
        this.factory = factory;
    }

    public synchronized T getValue() {
        if (!made) {
            value = factory.create();
            made = true;
        }
        return value;
    }
}
