/*
 * Robolectric tests for writing a post. The publish helpers start PostActivity with an "image"
 * extra holding a file path or a content Uri string. They type the caption, tap post, and wait
 * until the activity finishes or its progress bar is no longer visible. The tests then read the
 * account's posts from the stub server. Two tests skip the extra: one hands a GIF file to
 * selectedFile, and the other goes through takeFromGallery and an activity result, then checks the
 * size of the loaded bitmap.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Writing a post, opened the way the saved memes and the editor's export open it (extra image, a file). */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    @Test
    public void writingAPostUploadsTheImageAndPublishesIt() throws Exception {
        AccountResponse me = Members.me("gina");
        PostActivity activity = publish("my first meme");

        JsonObject posts = JsonParser.parseString(Members.call("GET", "/api/v4/posts?userId=" + me.getId(), me.getToken(), null)).getAsJsonObject();
        JsonObject post = posts.getAsJsonObject("_embedded").getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals("my first meme", post.get("text").getAsString());
        String src = post.getAsJsonArray("attachments").get(0).getAsJsonObject().get("src").getAsString();
        // The assertion message is the src itself; the uploaded image is expected under
        // /profile-images/.
        assertTrue(src, src.contains("/profile-images/"));
        // The result intent's "post_create" action marks the post as created for the screen that
        // opened this one.
        assertEquals("post_create", Shadows.shadowOf(activity).getResultIntent().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overTheHourlyLimitPayingCoinsPublishesThePost() throws Exception {
        AccountResponse me = Members.me("hugo");
        // The first level posts twice an hour for free.
        Members.post(me, "one");
        Members.post(me, "two");
        // The third post goes over the free limit, so publish returns with the limit dialog
        // showing.
        PostActivity activity = publish("three");
        Dialog limit = ShadowDialog.getLatestDialog();
        // Chooses to pay coins for the post from the limit dialog.
        limit.findViewById(R.id.ll_pay_coins).performClick();
        StartApp.settle();

        JsonObject account = JsonParser.parseString(Members.call("GET", "/account/me", me.getToken(), null)).getAsJsonObject();
        // The account's cash reads 40 once the coins for the third post are taken.
        assertEquals(40, account.getAsJsonObject("account").get("cash").getAsInt());
        JsonObject posts = JsonParser.parseString(Members.call("GET", "/api/v4/posts?userId=" + me.getId(), me.getToken(), null)).getAsJsonObject();
        // Three posts exist: the two free ones plus the paid one.
        assertEquals(3, posts.get("count").getAsInt());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedMemeGivenAsAContentLinkIsUploadedAndPublished() throws Exception {
        AccountResponse me = Members.me("ivan");
        // From Android 10 on, the saved memes' screen passes the media store's link of the image.
        Uri saved = Uri.parse("content://media/external_primary/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The shadow content resolver serves the PNG bytes for that Uri, using a fresh stream on
        // every open.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(saved, () -> new ByteArrayInputStream(png.toByteArray()));
        PostActivity activity = publish("saved meme", saved.toString());

        JsonObject posts = JsonParser.parseString(Members.call("GET", "/api/v4/posts?userId=" + me.getId(), me.getToken(), null)).getAsJsonObject();
        assertEquals(1, posts.get("count").getAsInt());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGifChosenFromTheGalleryWithAnUpperCaseNameIsPublishedAsAGif() throws Exception {
        AccountResponse me = Members.me("jane");
        // The file name has an upper-case .GIF extension.
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PARTY.GIF");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // The file's bytes come from the Base64 constant.
            out.write(android.util.Base64.decode("R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw==", android.util.Base64.DEFAULT));
        }
        PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();
        // Hands the file straight to selectedFile, skipping the picker.
        activity.selectedFile(gif);
        ((TextView) activity.findViewById(R.id.tv_caption)).setText("party");
        activity.findViewById(R.id.tv_post).performClick();
        // Uses the same wait as publish: the activity finishing, or its progress bar leaving the
        // visible state.
        StartApp.waitFor("the post's answer", () -> activity.isFinishing() || activity.progressBar.getVisibility() != android.view.View.VISIBLE);

        JsonObject posts = JsonParser.parseString(Members.call("GET", "/api/v4/posts?userId=" + me.getId(), me.getToken(), null)).getAsJsonObject();
        String src = posts.getAsJsonObject("_embedded").getAsJsonArray("posts").get(0).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject().get("src").getAsString();
        // The attachment ends up under /gifs/, so the upper-case name was still treated as a GIF.
        assertTrue(src, src.contains("/gifs/"));
    }

    @Test
    public void aPhotoFromTheGalleryTaggedAsTurnedIsShownUpright() throws Exception {
        Members.me("jana");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The JPEG is 40 pixels wide and 30 high.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getPath());
        // Tags the photo as turned 90 degrees and writes the tag into the file.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, String.valueOf(androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();

        activity.takeFromGallery();
        // Answers the intent that takeFromGallery started with the photo's file Uri.
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Turned upright by 90 degrees, the 40x30 photo becomes 30 wide and 40 high.
        assertEquals(30, activity.bitmap.getWidth());
        assertEquals(40, activity.bitmap.getHeight());
    }

    /** Opens the screen with a saved image file, writes the caption and taps post. */
    private static PostActivity publish(String caption) throws Exception {
        // Writes a 40x30 PNG to meme.png in the files directory, replacing it on every call.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meme.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return publish(caption, image.getPath());
    }

    /** Opens the screen with the image as the saved memes' screen gives it, writes the caption and taps post. */
    private static PostActivity publish(String caption, String image) throws Exception {
        PostActivity activity = Robolectric.buildActivity(PostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("image", image)).setup().get();
        ((TextView) activity.findViewById(R.id.tv_caption)).setText(caption);
        activity.findViewById(R.id.tv_post).performClick();
        // Either condition ends the wait, so callers that expect a dialog get control back too, as
        // the hourly-limit test does.
        StartApp.waitFor("the post's answer", () -> activity.isFinishing() || activity.progressBar.getVisibility() != android.view.View.VISIBLE);
        return activity;
    }
}
