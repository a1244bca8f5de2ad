package com.solvonex.memasik;

/**
 * The app for every test (robolectric.properties): the preference store keeps its preferences in
 * static fields, which would carry one test's account and flags into the next; each test starts
 * from an empty store, as a fresh install does, with no request of the test before still out.
 */
public class TestMemasikApplication extends MemasikApplication {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"preferences", "cache"}) {
                java.lang.reflect.Field field = storage.PreferenceStore.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // The request queue outlives the test that used it: an answer to a request of the test
            // before would be delivered into this one's empty store.
            java.lang.reflect.Field instance = com.solvonex.memasik.api.RequestManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null) ((com.solvonex.memasik.api.RequestManager) manager).getRequestQueue().cancelAll(request -> true);
            // AppCompat keeps every screen not yet destroyed and recreates them all when the night mode
            // changes (the stored theme, applied at the start below): a screen of the test before,
            // recreated in this one, fails. A new start has no screens.
            java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
