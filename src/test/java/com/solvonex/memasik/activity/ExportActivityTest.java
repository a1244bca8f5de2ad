package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/** The export screen as the editor opens it, with the saved meme's file. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private static ExportActivity open() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/meme.jpeg");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("image", image.getAbsolutePath()).putExtra("words", "hi")
                .putExtra("assets_id", new String[0]).putExtra("paywallSuccess", false);
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    @Test
    public void sharingHandsTheMemeToOtherAppsThroughTheFileProvider() throws Exception {
        ExportActivity activity = open();
        activity.findViewById(R.id.tv_share).performClick();
        Thread.sleep(500);
        StartApp.settle();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(activity.getPackageName() + ".com.solvonex.memasik.provider", stream.getAuthority());
    }
}
