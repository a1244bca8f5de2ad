package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.solvonex.memasik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The picture picker as the post screen opens it (request 356). */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void aPicturePickedFromTheSystemGalleryComesBackAsTheResult() throws Exception {
        // READ_MEDIA_IMAGES covers newer Android levels and READ_EXTERNAL_STORAGE covers older
        // ones, so both are granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File picture = new File(gallery.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result to the activity, matched to the chooser request it made.
        Shadows.shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Runs the main-thread work queued by the result handling before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultCode());
        assertTrue(Shadows.shadowOf(gallery).getResultIntent().getStringExtra("uri").startsWith("content://"));
    }
}
