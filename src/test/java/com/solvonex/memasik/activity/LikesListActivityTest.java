/*
 * Robolectric tests for the list of who liked a post. The first test seeds a post by Liam that
 * Mona likes and opens PostDetailsActivity by the post's numeric idOld. It taps the liked-by line
 * of row 0 and builds LikesListActivity from the intent that tap started. The second test opens
 * LikesListActivity directly with a post from PromoteActivityTest.loaded, scrolls through
 * PostDetailsActivityTest.shown, and compares the likers' nicknames with the order in which they
 * liked.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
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

/** Who liked a post, opened from the post row's "liked by" line. */
@RunWith(RobolectricTestRunner.class)
public class LikesListActivityTest {

    @Test
    public void thePostsLikedByLineListsWhoLikedIt() throws Exception {
        Members.me("kate");
        AccountResponse liam = Members.signedUp("liam");
        AccountResponse mona = Members.signedUp("mona");
        JsonObject post = Members.post(liam, "liam's meme");
        // Mona likes the post with her own token and an empty body.
        Members.call("POST", "/api/v4/posts/" + post.get("id").getAsString() + "/likes", mona.getToken(), "");

        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class).putExtra("post_id", post.get("idOld").getAsInt())).setup().get();
        StartApp.settle();
        RecyclerView rows = details.findViewById(R.id.rv_post_details);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.liked_list_text).performClick();
        Intent likes = Shadows.shadowOf(details).getNextStartedActivity();

        LikesListActivity activity = Robolectric.buildActivity(LikesListActivity.class, likes).setup().get();
        StartApp.settle();
        RecyclerView list = activity.findViewById(R.id.likes_list_recycler_view);
        // Mona is the only liker, so she fills the first row.
        assertEquals("mona", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.like_item_nickname)).getText().toString());
    }

    @Test
    public void scrollingDownAPostsLikersAddsTheNextPageAfterTheFirst() throws Exception {
        Members.me("nora");
        AccountResponse owen = Members.signedUp("owen");
        JsonObject post = Members.post(owen, "owen's meme");
        java.util.List<String> likers = new java.util.ArrayList<>();
        // This adds 22 likes, more than the first page shows, so a second page is needed to list
        // them all.
        for (int i = 1; i <= 22; i++) {
            AccountResponse liker = Members.signedUp("fan" + i);
            Members.call("POST", "/api/v4/posts/" + post.get("id").getAsString() + "/likes", liker.getToken(), "");
            likers.add(liker.getNickname());
        }

        LikesListActivity activity = Robolectric.buildActivity(LikesListActivity.class, new Intent(RuntimeEnvironment.getApplication(), LikesListActivity.class)
                .putExtra("post", PromoteActivityTest.loaded(post))).setup().get();
        StartApp.settle();
        RecyclerView list = activity.findViewById(R.id.likes_list_recycler_view);
        // Brings position 19 into view, and the settle after it lets the next page's request
        // finish.
        PostDetailsActivityTest.shown(list, 19);
        StartApp.settle();

        java.util.List<String> shown = new java.util.ArrayList<>();
        for (Object row : ((com.solvonex.memasik.adapter.BindAdapter) list.getAdapter()).getList()) {
            // Only Vote rows are counted, and any other row types in the adapter list are skipped.
            if (row instanceof com.solvonex.memasik.api.response.Vote) shown.add(((com.solvonex.memasik.api.response.Vote) row).getAccount().getNickname());
        }
        // Its 22 likes would outscore the posts of the tests after it (promotion's suggested coins).
        Members.call("DELETE", "/api/v4/posts/" + post.get("id").getAsString(), owen.getToken(), null);
        // The nicknames must match in full and in the order the likes were made, fan1 through
        // fan22.
        assertEquals(likers, shown);
    }
}
