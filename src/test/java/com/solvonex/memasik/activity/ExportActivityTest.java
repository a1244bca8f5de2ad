/*
 * Robolectric tests for the export screen, each opened with the intent that DrawActivityTest.next
 * builds for the text "hi". open builds the activity and runs it through setup. saved builds on
 * open: it lets the main looper run, taps Save and waits, so its caller gets a screen whose save
 * has ended. The share test taps Share instead and reads the chooser intent that the activity
 * starts.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import app.api.mapper.ImageStore;

/** The export screen as the editor opens it, with the meme typed there. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    static ExportActivity open() throws Exception {
        // setup() takes the activity through create, start and resume before get() returns it, but
        // it does not wait for any background work.
        return Robolectric.buildActivity(ExportActivity.class, DrawActivityTest.next("hi")).setup().get();
    }

    /** Taps Save on the export screen and waits for the save to end. */
    static ExportActivity saved() throws Exception {
        ExportActivity activity = open();
        // Advances the main looper by one second of fake time, so delayed main-thread work posted
        // during startup has run before Save is tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.tv_save).performClick();
        StartApp.settle();
        return activity;
    }

    @Test
    public void savingPutsTheMemeInTheGalleryAndEndsTheSpinner() throws Exception {
        ExportActivity activity = saved();
        assertEquals(activity.getString(R.string.Image_saved), ((TextView) activity.findViewById(R.id.tv_save)).getText().toString());
        // ImageStore is asked for the app's images, and the one save should have added exactly
        // one.
        assertEquals(1, ImageStore.listMemasikImages(activity).size());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void sharingHandsTheMemeToOtherAppsThroughTheFileProvider() throws Exception {
        ExportActivity activity = open();
        activity.findViewById(R.id.tv_share).performClick();
        // Polls until some activity start is recorded. peekNextStartedActivity does not consume
        // it, so getNextStartedActivity on the next line still returns the chooser.
        StartApp.waitFor("the share chooser", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent under EXTRA_INTENT, and that inner intent carries
        // the shared Uri as EXTRA_STREAM.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority is the package name plus the provider suffix, which shows the meme went
        // out as a FileProvider content Uri and not as a raw file path.
        assertEquals(activity.getPackageName() + ".com.solvonex.memasik.provider", stream.getAuthority());
    }
}
