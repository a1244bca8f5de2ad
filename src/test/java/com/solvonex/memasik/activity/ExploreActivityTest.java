/*
 * Checks ExploreActivity, which lists the posts for one tag and can switch to a feed view. Each
 * test makes posts through Members, some with a tags list in the raw POST body. It builds the
 * screen with a PostTag extra that has only its phrase set, settles, and reads the grid's
 * BindAdapter list. The first test checks filtering and that a tap on a grid item switches the
 * ViewSwitcher to its second child. The second test adds posts after the first load, triggers a
 * refresh through the swipe layout's listener, and scrolls to check that the later posts arrive.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tag's posts, opened the way the search's tag rows open it (extra post_tag). */
@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

    @Test
    public void showsOnlyTheTaggedPostsAndATapOpensThemInTheFeed() throws Exception {
        AccountResponse me = Members.me("sam");
        // This post is made without tags. It must not appear in the grid for "dogs".
        Members.post(me, "untagged");
        // The raw body carries a tags array and one image attachment from the server's seed path.
        // Members.post is not used here because the post needs tags.
        Members.call("POST", "/api/v4/posts", me.getToken(), "{\"kind\":\"meme\",\"language\":\"en\",\"text\":\"tagged\",\"tags\":[\"dogs\"],"
                + "\"attachments\":[{\"type\":\"image\",\"src\":\"/seed/red.png\"}]}");
        PostTag tag = new PostTag();
        tag.setTagPhrase("dogs");

        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class).putExtra("post_tag", tag)).setup().get();
        StartApp.settle();
        RecyclerView grid = activity.findViewById(R.id.rv_explore);
        java.util.List<Object> posts = ((BindAdapter) grid.getAdapter()).getList();
        // One item means the grid holds the "dogs" post and leaves out the untagged one.
        assertEquals(1, posts.size());
        assertEquals("tagged", ((Post) posts.get(0)).getDescription());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        // After the tap, child 1 of the view switcher is showing, which is the feed, rather than
        // child 0, the grid.
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.view_switcher)).getDisplayedChild());
    }

    @Test
    public void afterARefreshScrollingDownLoadsTheNextPage() throws Exception {
        AccountResponse me = Members.me("tess");
        Members.grant(me, 0, 40);
        String tagged = "{\"kind\":\"meme\",\"language\":\"en\",\"text\":\"cat\",\"tags\":[\"cats\"],"
                + "\"attachments\":[{\"type\":\"image\",\"src\":\"/seed/red.png\"}]}";
        Members.call("POST", "/api/v4/posts", me.getToken(), tagged);
        PostTag tag = new PostTag();
        tag.setTagPhrase("cats");
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class).putExtra("post_tag", tag)).setup().get();
        StartApp.settle();

        // Forty more tagged posts are added after the first load, so the server now holds 41
        // "cats" posts.
        for (int i = 0; i < 40; i++) Members.call("POST", "/api/v4/posts", me.getToken(), tagged);
        // mListener is a private field of SwipeRefreshLayout. Reflection reads it so onRefresh can
        // be called without a swipe gesture.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_grid))).onRefresh();
        StartApp.settle();
        RecyclerView grid = activity.findViewById(R.id.rv_explore);
        // The scroll goes to position 39. The check then expects all 41 posts in the adapter: the
        // first post plus the 40 added later.
        grid.scrollToPosition(39);
        StartApp.settle();
        assertEquals(41, ((BindAdapter) grid.getAdapter()).getList().size());
    }
}
