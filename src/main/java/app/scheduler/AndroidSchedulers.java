package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import hg.r_2;
import ig.a_2;

import java.util.concurrent.Callable;

public abstract class AndroidSchedulers {
    /**
     * The Callable defers reading MainThreadHolder, so the main-looper Handler is created only
     * when the Callable runs.
     */
    private static final r_2 mainScheduler = a_2.d(new Callable() {
        @Override
        public r_2 call() {
            return MainThreadHolder.scheduler;
        }
    });

    public static r_2 mainThread() {
        return a_2.e(mainScheduler);
    }

    // Holds the main-thread scheduler so it is only created on first use
    private abstract static class MainThreadHolder {
        static final r_2 scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
