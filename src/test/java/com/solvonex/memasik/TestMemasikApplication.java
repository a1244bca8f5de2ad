package com.solvonex.memasik;

/**
 * The app for every test (robolectric.properties): the preference store keeps its preferences in
 * static fields, which would carry one test's account and flags into the next; each test starts
 * from an empty store, as a fresh install does.
 */
public class TestMemasikApplication extends MemasikApplication {

    @Override
    public void onCreate() {
        for (String name : new String[]{"preferences", "cache"}) {
            try {
                java.lang.reflect.Field field = storage.PreferenceStore.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
