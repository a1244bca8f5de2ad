/*
 * Checks that tags typed in EditTagsActivity reach the server in one form. Each test makes a post
 * through Members and converts it with PromoteActivityTest.loaded into the "post" extra. It then
 * types into the tag field, taps save, and reads the post back with a GET to compare its tags
 * array as JSON text. The first test shows that the tag is stored in lower case when a space ends
 * it. The second shows that a repeated tag is stored only once.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Editing a post's tags, opened with the post as the wall's menu hands it on. */
@RunWith(RobolectricTestRunner.class)
public class EditTagsActivityTest {

    @Test
    public void aTagTypedWithASpaceIsSavedOnThePost() throws Exception {
        AccountResponse me = Members.me("rita");
        JsonObject post = Members.post(me, "rita's meme");

        EditTagsActivity activity = Robolectric.buildActivity(EditTagsActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class)
                .putExtra("post", PromoteActivityTest.loaded(post))).setup().get();
        StartApp.settle();
        ((AutoCompleteTextView) activity.findViewById(R.id.tv_tags)).append("Cats ");
        activity.findViewById(R.id.tv_save).performClick();
        StartApp.settle();

        // The post is read back by its string "id", using the same token that created it.
        JsonObject stored = JsonParser.parseString(Members.call("GET", "/api/v4/posts/" + post.get("id").getAsString(), me.getToken(), null)).getAsJsonObject();
        // The JSON array text is compared exactly, so any extra tag, including a duplicate, fails
        // the check.
        assertEquals("[\"cats\"]", stored.getAsJsonArray("tags").toString());
        // A successful save is expected to set RESULT_OK on the screen.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aTagTypedTwiceIsSavedOnce() throws Exception {
        AccountResponse me = Members.me("rita");
        JsonObject post = Members.post(me, "rita's meme");

        EditTagsActivity activity = Robolectric.buildActivity(EditTagsActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class)
                .putExtra("post", PromoteActivityTest.loaded(post))).setup().get();
        StartApp.settle();
        ((AutoCompleteTextView) activity.findViewById(R.id.tv_tags)).append("cats ");
        ((AutoCompleteTextView) activity.findViewById(R.id.tv_tags)).append("cats ");
        activity.findViewById(R.id.tv_save).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", "/api/v4/posts/" + post.get("id").getAsString(), me.getToken(), null)).getAsJsonObject();
        assertEquals("[\"cats\"]", stored.getAsJsonArray("tags").toString());
    }
}
