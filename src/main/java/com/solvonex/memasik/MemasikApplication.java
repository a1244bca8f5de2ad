package com.solvonex.memasik;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.solvonex.memasik.api.RequestManager;
import com.solvonex.memasik.util.BillingClientLifecycle;

import di.Injector;

/**
 * The application: the service container (the server client for fragments), one shared billing
 * client for the shop screens, and the screen now in front (the push service checks it before
 * posting a message notification).
 */
public class MemasikApplication extends Application {

    private static MemasikApplication instance;

    public BillingClientLifecycle billingClientLifecycle;

    private Activity currentActivity;

    public static MemasikApplication getInstance() {
        return instance;
    }

    /** The resumed screen, or null while none is in front. */
    public Activity currentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The theme chosen in settings (SettingsFragment stores AppCompatDelegate's mode).
        AppCompatDelegate.setDefaultNightMode(getSharedPreferences("ConfigPrefs", MODE_PRIVATE).getInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        Injector.register(RequestManager.class, () -> RequestManager.getInstance(this));
        billingClientLifecycle = BillingClientLifecycle.getInstance(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
