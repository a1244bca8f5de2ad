/*
 * Starts the launcher twice against the local MemasikServer. On the first start the launcher must
 * hand off to DrawActivity, and once that editor has run and its requests have settled, a guest
 * account token must be stored. On the second start the launcher must open no other screen and
 * show its own bottom bar and sign-in button. Both starts share AppPreferences, so the second
 * depends on what the first left there.
 */
package com.solvonex.memasik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solvonex.memasik.activity.DrawActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import storage.AppPreferences;

/** The launcher as the README's start command runs it: a first start, then a later one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void firstStartOpensTheEditorWithAGuestAccountAndALaterStartShowsTheTabs() throws Exception {
        MemasikServer.start();
        Activity first = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        assertEquals(DrawActivity.class.getName(), startedScreen(first));
        // Robolectric only records the intent the launcher started, so the editor is built here to
        // run the code that creates the account.
        Robolectric.buildActivity(DrawActivity.class).setup();
        // Waits until no request is out, so the account answer has been stored before the token is
        // read.
        StartApp.settle();
        assertNotNull(new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getToken());

        Activity later = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        assertNull(startedScreen(later));
        assertEquals(View.VISIBLE, later.findViewById(R.id.navigation_bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.sign_in_button).getVisibility());
    }

    /** The first screen of this app that the activity started, or null. */
    private static String startedScreen(Activity activity) {
        Intent next;
        // Drains the recorded starts and skips intents with no component; it returns the class
        // name of the first explicit one, or null when there are none.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) return next.getComponent().getClassName();
        }
        return null;
    }
}
