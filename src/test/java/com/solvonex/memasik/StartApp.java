package com.solvonex.memasik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.solvonex.memasik.api.RequestManager;

import storage.AppPreferences;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the manifest's launcher activity
 * under Robolectric with the backend stand-in running, opens the screens it starts and prints what
 * they show; then starts the launcher a second time. Not a test: its name keeps it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        com.solvonex.memasik.stub.server.MemasikServer.start();
        System.out.println("START: first start");
        launch(true);
        System.out.println("START: account token after the first start: "
                + new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getToken());
        System.out.println("START: later start");
        launch(false);
    }

    /** Starts the launcher and prints its screen; with follow, also each screen of this app that it starts. */
    static Activity launch(boolean follow) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        settle();
        show(activity);
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("START: it started " + next);
            if (follow && next.getComponent() != null && main.getPackage().equals(next.getComponent().getPackageName())) {
                Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
                show(started);
            }
        }
        return activity;
    }

    /** Lets the backend stand-in answer and the main thread handle the answers: until the app's request queue has none out. */
    public static void settle() throws InterruptedException {
        waitFor("the server's answers", () -> {
            int[] out = {0};
            // A filter that cancels none counts the requests still out; a cancelled one gets no answer.
            RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> {
                if (!request.isCanceled()) out[0]++;
                return false;
            });
            return out[0] == 0;
        });
    }

    /**
     * Idles the main thread until done holds, for at most a minute; then fails, naming what it waited for.
     * The clock runs with the wait, as on a device, so that delayed work comes due (the 2 s after a save
     * that the app gives the media scanner to answer, say).
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (Duration tick = Duration.ZERO; ; tick = Duration.ofMillis(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(tick);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited a minute for " + what);
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity) {
        System.out.println("START: " + activity.getClass().getName() + " is showing");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + safeName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("START:" + indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
