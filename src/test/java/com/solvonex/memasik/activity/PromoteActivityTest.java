/*
 * Drives the promote screen with a real post and checks the charge in the server's account record.
 * Each test signs a member in and makes a post. It reads the post back as the app's Post through
 * loaded, passes it in the post extra, taps promote and reads cash from GET /account/me. Both
 * tests start from a balance of 50: the prefilled 10 coins leave 40, and an amount past the int
 * range leaves all 50. The saved-memes tests reuse loaded.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.WrappedPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Promoting a post for coins, opened with the post as the wall's menu hands it on (WrappedPost). */
@RunWith(RobolectricTestRunner.class)
public class PromoteActivityTest {

    @Test
    public void promotingAPostChargesTheSuggestedCoins() throws Exception {
        AccountResponse me = Members.me("olga");
        Post post = loaded(Members.post(me, "olga's meme"));

        PromoteActivity activity = Robolectric.buildActivity(PromoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromoteActivity.class).putExtra("post", new WrappedPost(post))).setup().get();
        StartApp.settle();
        // The coin field comes prefilled with 10, so tapping promote without typing spends exactly
        // that amount.
        assertEquals("10", ((EditText) activity.findViewById(R.id.et_coins)).getText().toString());
        activity.findViewById(R.id.promote).performClick();
        StartApp.settle();

        JsonObject account = JsonParser.parseString(Members.call("GET", "/account/me", me.getToken(), null)).getAsJsonObject();
        // The member starts with 50, which the second test finds untouched, so one promotion at
        // the suggested amount leaves 50 - 10 = 40.
        assertEquals(40, account.getAsJsonObject("account").get("cash").getAsInt());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void anAmountTooLargeForTheCounterChargesNothing() throws Exception {
        AccountResponse me = Members.me("pete");
        Post post = loaded(Members.post(me, "pete's meme"));

        PromoteActivity activity = Robolectric.buildActivity(PromoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromoteActivity.class).putExtra("post", new WrappedPost(post))).setup().get();
        StartApp.settle();
        ((EditText) activity.findViewById(R.id.et_coins)).setText("3000000000");
        StartApp.settle();
        // The field now holds 3000000000, which is larger than Java's int maximum of 2147483647,
        // so it cannot be held as an int coin count.
        activity.findViewById(R.id.promote).performClick();
        StartApp.settle();

        JsonObject account = JsonParser.parseString(Members.call("GET", "/account/me", me.getToken(), null)).getAsJsonObject();
        // The balance is still the starting 50: the oversize amount must take no charge of any
        // size.
        assertEquals(50, account.getAsJsonObject("account").get("cash").getAsInt());
    }

    /** The post as the app holds it, read the way the details screen reads it. */
    static Post loaded(JsonObject post) throws Exception {
        // Opens the details screen with the server's idOld number as post_id. After settling, the
        // first row of its list adapter is the Post exactly as the app parsed it from the server.
        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class).putExtra("post_id", post.get("idOld").getAsInt())).setup().get();
        StartApp.settle();
        return (Post) ((BindAdapter) ((RecyclerView) details.findViewById(R.id.rv_post_details)).getAdapter()).getList().get(0);
    }
}
