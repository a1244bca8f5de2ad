package di;

import java.util.HashMap;
import java.util.Map;

import lazy.LazyValue;

/**
 * The app's small service container. MemasikApplication registers how each service is made when it
 * starts; inject can run earlier (in field initialisers), since the lookup waits for first use.
 */
public final class Injector {

    private static final Map<Class<?>, LazyValue.Factory<?>> factories = new HashMap<>();

    private Injector() {
    }

    public static synchronized <T> void register(Class<T> type, LazyValue.Factory<T> factory) {
        factories.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyValue<T> inject(Class<T> type) {
        return new LazyValue<>(() -> {
            LazyValue.Factory<T> factory;
            synchronized (Injector.class) {
                factory = (LazyValue.Factory<T>) factories.get(type);
            }
            if (factory == null) throw new IllegalStateException("Nothing registered for " + type.getName());
            return factory.create();
        });
    }
}
