/*
 * Provides an RxJava scheduler that runs work on the Android main thread through a Handler bound
 * to the main Looper. RxAndroidPlugins can replace it twice: through initMainThreadScheduler when
 * the class loads, and through onMainThreadScheduler on every mainThread call.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

import java.util.concurrent.Callable;

public abstract class AndroidSchedulers {
    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(new Callable() {
        @Override
        public Scheduler call() {
            return MainThreadHolder.scheduler;
        }
    });

    public static Scheduler mainThread() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    // Holds the main-thread scheduler so it is only created on first use
    private abstract static class MainThreadHolder {
        static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
