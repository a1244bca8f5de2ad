/*
 * Opens NewNavigationActivity as on a later start, after seeding MemasikServer with accounts,
 * posts, likes, follows, blocks and giveaways through Members' HTTP calls, and checks what the
 * wall's pages list and what they send back. Each page is a MemePostsFragment found by its
 * page_num argument through a depth-first search of nested fragment managers; the tests read page
 * 0 as subscriptions, page 1 as the top feed and page 2 as giveaways. Rows are counted in the
 * BindAdapter's backing list, and PostDetailsActivityTest.shown supplies a row's view when one is
 * clicked or read. After each step the main looper is idled and StartApp.settle called, so delayed
 * page loads and server answers land before assertions.
 */
package com.solvonex.memasik.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.activity.LikesListActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PostActivity;
import com.solvonex.memasik.activity.PostDetailsActivityTest;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.RequestManager;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.data.GiveawayData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import storage.AppPreferences;

/** The wall tab of the launcher, for a signed-in account on a later start. */
@RunWith(RobolectricTestRunner.class)
public class WallFragmentTest {

    @Test
    public void theTopTabShowsThePostsThatTheServerHolds() throws Exception {
        Members.me("alice");
        AccountResponse bob = Members.signedUp("bob");
        Members.post(bob, "bob's meme");
        NewNavigationActivity activity = openWall();

        // Row 0 of the top list is the header that opens the writer, so a post row has an index
        // above 0.
        assertTrue(row(topList(activity), "bob's meme") > 0);
    }

    @Test
    public void likingAPostOnTheWallReachesTheServer() throws Exception {
        Members.me("carol");
        AccountResponse bob = Members.signedUp("dave");
        JsonObject post = Members.post(bob, "dave's meme");
        NewNavigationActivity activity = openWall();

        RecyclerView list = topList(activity);
        int row = row(list, "dave's meme");
        // PostDetailsActivityTest.shown gives the view of the row at that index, and the like
        // button on it is clicked.
        PostDetailsActivityTest.shown(list, row).findViewById(R.id.post_like).performClick();
        StartApp.settle();

        // The post is read back from the server by its string id to check that exactly one like
        // was stored.
        JsonObject stored = JsonParser.parseString(Members.call("GET", "/api/v4/posts/" + post.get("id").getAsString(), bob.getToken(), null)).getAsJsonObject();
        assertEquals(1, stored.getAsJsonArray("likes").size());
        // The row's own counter shows the new like as well.
        assertEquals("1", ((TextView) PostDetailsActivityTest.shown(list, row).findViewById(R.id.post_like_count)).getText().toString());
    }

    @Test
    public void theLikedByLineNamesTwoLikersAndOpensTheLikesList() throws Exception {
        Members.me("olga");
        JsonObject post = Members.post(Members.signedUp("pete"), "pete's meme");
        AccountResponse quin = Members.signedUp("quin");
        AccountResponse rita = Members.signedUp("rita");
        for (AccountResponse liker : new AccountResponse[]{quin, rita})
            Members.call("POST", "/api/v4/posts/" + post.get("id").getAsString() + "/likes", liker.getToken(), "");
        NewNavigationActivity activity = openWall();

        RecyclerView list = topList(activity);
        TextView likedBy = PostDetailsActivityTest.shown(list, row(list, "pete's meme")).findViewById(R.id.liked_list_text);
        assertEquals(View.VISIBLE, likedBy.getVisibility());
        // Both nicknames appear, in like order, joined by a comma and a space.
        assertTrue(likedBy.getText().toString().contains(quin.getNickname() + ", " + rita.getNickname()));
        likedBy.performClick();
        // Robolectric records the Intent of the activity the click started, and its target must be
        // LikesListActivity.
        assertEquals(LikesListActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSubscriptionsTabShowsOnlyFollowedAuthors() throws Exception {
        AccountResponse me = Members.me("xena");
        AccountResponse followed = Members.signedUp("yuri");
        Members.post(followed, "followed meme");
        Members.post(Members.signedUp("zoe"), "other meme");
        // The PUT on the subscriptions route makes the signed-in account follow yuri and nobody
        // else.
        Members.call("PUT", "/api/v4/users/me/subscriptions/" + followed.getId(), me.getToken(), "{}");
        NewNavigationActivity activity = openWall();

        ((ViewPager) activity.findViewById(R.id.memes_wall_view_pager)).setCurrentItem(0);
        // Idling one second lets the selected page's delayed load run before the list is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();

        RecyclerView subs = page(activity.getSupportFragmentManager(), 0).getView().findViewById(R.id.meme_posts_recycler_view);
        assertTrue(row(subs, "followed meme") > 0);
        // The post of the author who is not followed is absent from page 0.
        assertEquals(-1, row(subs, "other meme"));
    }

    @Test
    public void aGiveawayThatEndedWithNobodyInItShowsAsFinished() throws Exception {
        Members.me("gwen");
        AccountResponse hugo = Members.signedUp("hugo");
        JsonObject giveaway = ended(hugo);
        NewNavigationActivity activity = openWall();
        RecyclerView list = giveawayTab(activity);
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        int row = -1;
        // The giveaway's row is found by its numeric idOld; if several rows match the last one
        // wins, and row stays -1 when none does.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) instanceof GiveawayData && ((GiveawayData) rows.get(i)).getIdOld() == giveaway.get("idOld").getAsInt()) row = i;
        assertEquals(activity.getString(R.string.finished),
                ((TextView) PostDetailsActivityTest.shown(list, row).findViewById(R.id.btn_get_in)).getText().toString());
        // With nobody taking part there is no winner to show.
        assertEquals("", ((TextView) PostDetailsActivityTest.shown(list, row).findViewById(R.id.tv_win)).getText().toString());
        String stored = Members.call("GET", "/api/v4/posts/" + giveaway.get("id").getAsString(), hugo.getToken(), null);
        // On the server the giveaway is stored as finished, with no winners field.
        assertTrue(stored.contains("\"status\":\"finished\"") && !stored.contains("winners"));
    }

    @Test
    public void aGiveawayJustMadeAndOneEndedAreListedOnceOnTheirTabAlsoAfterAReload() throws Exception {
        AccountResponse me = Members.me("ines");
        // The grant gives ines the means to run a giveaway of her own.
        Members.grant(me, 200, 1);
        JsonObject ended = ended(Members.signedUp("joel"));
        NewNavigationActivity wall = openWall();

        // The writer, opened from the wall's header, makes the giveaway and answers so; the wall
        // then shows its Giveaway tab.
        PostDetailsActivityTest.shown(topList(wall), 0).performClick();
        // GiveawayViewHolderTest.giveaway makes the giveaway for ines; the writer activity is
        // never built here.
        JsonObject giveaway = com.solvonex.memasik.viewholder.GiveawayViewHolderTest.giveaway(me);
        // RESULT_OK with the giveaway_create action is delivered as the answer to the writer the
        // wall started, which makes the wall switch to its Giveaway tab.
        Shadows.shadowOf(wall).receiveResult(Shadows.shadowOf(wall).getNextStartedActivity(), Activity.RESULT_OK, new Intent("giveaway_create"));
        StartApp.settle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
        RecyclerView list = page(wall.getSupportFragmentManager(), 2).getView().findViewById(R.id.meme_posts_recycler_view);
        // Each giveaway must be listed exactly once, with no duplicate rows.
        assertEquals(1, rows(list, giveaway));
        assertEquals(1, rows(list, ended));
        // After a reload the same list must still hold each giveaway once.
        wall.sendMessage("reload");
        StartApp.settle();
        assertEquals(1, rows(list, giveaway));
        assertEquals(1, rows(list, ended));
    }

    @Test
    public void afterAPromoteTheGiveawayTabStartsAgainFromTheOngoingOnes() throws Exception {
        Members.me("kira");
        AccountResponse lars = Members.signedUp("lars");
        ended(lars);
        Members.grant(lars, 200, 1);
        // The ongoing giveaway is made after the ended one.
        JsonObject ongoing = com.solvonex.memasik.viewholder.GiveawayViewHolderTest.giveaway(lars);
        NewNavigationActivity wall = openWall();
        RecyclerView list = giveawayTab(wall);

        // The new-promote flag is set before a pause and resume of the wall; on resume the
        // Giveaway tab is expected to load again from the ongoing giveaways.
        new AppPreferences(RuntimeEnvironment.getApplication()).setNewPromote(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(wall);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(wall);
        StartApp.settle();
        // The ongoing giveaway appears once after that reload.
        assertEquals(1, rows(list, ongoing));
    }

    @Test
    public void theGiveawayTabPagesThroughEveryFinishedGiveawayBelowTheOngoingOnes() throws Exception {
        AccountResponse me = Members.me("mila");
        AccountResponse nils = Members.signedUp("nils");
        // Thirteen finished and three ongoing giveaways are made, so the tab must load further
        // pages to show them all.
        for (int i = 0; i < 13; i++) ended(nils);
        Members.grant(nils, 300, 1);
        for (int i = 0; i < 3; i++) com.solvonex.memasik.viewholder.GiveawayViewHolderTest.giveaway(nils);
        RecyclerView list = giveawayTab(openWall());

        // The server's own list, fetched with a limit of 1000 from offset 0, is the reference:
        // every giveaway in it must show in exactly one row, and a failure names the giveaway's
        // JSON.
        for (com.google.gson.JsonElement giveaway : JsonParser.parseString(Members.call("GET", "/api/v4/posts?kind=giveaway&limit=1000&offset=0",
                me.getToken(), null)).getAsJsonObject().getAsJsonObject("_embedded").getAsJsonArray("posts"))
            assertEquals(giveaway.toString(), 1, rows(list, giveaway.getAsJsonObject()));
    }

    @Test
    public void postsOfABlockedAuthorAreLeftOut() throws Exception {
        AccountResponse me = Members.me("bella");
        AccountResponse blocked = Members.signedUp("cyril");
        Members.post(blocked, "blocked meme");
        // The block route takes the blocked account's id in its path.
        Members.call("POST", "/account/v2/block/" + blocked.getId(), me.getToken(), "");
        NewNavigationActivity activity = openWall();

        // The blocked author's post is left out of the top list.
        assertEquals(-1, row(topList(activity), "blocked meme"));
    }

    @Test
    public void theSubscriptionsTabLeavesOutAFollowedAuthorWhomYouBlocked() throws Exception {
        AccountResponse me = Members.me("dora");
        AccountResponse blocked = Members.signedUp("emil");
        Members.post(blocked, "emil's meme");
        Members.call("PUT", "/api/v4/users/me/subscriptions/" + blocked.getId(), me.getToken(), "{}");
        // The account is followed first and blocked after, so the block must win over the
        // subscription on page 0.
        Members.call("POST", "/account/v2/block/" + blocked.getId(), me.getToken(), "");
        NewNavigationActivity activity = openWall();

        ((ViewPager) activity.findViewById(R.id.memes_wall_view_pager)).setCurrentItem(0);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
        assertEquals(-1, row(page(activity.getSupportFragmentManager(), 0).getView().findViewById(R.id.meme_posts_recycler_view), "emil's meme"));
    }

    @Test
    public void removingOwnPostFromItsMenuDeletesItThereAndOnTheServer() throws Exception {
        AccountResponse me = Members.me("abel");
        JsonObject post = Members.post(me, "abel's meme");
        NewNavigationActivity activity = openWall();

        RecyclerView list = topList(activity);
        // The dots button opens a popup menu; every TextView in its content is scanned and the one
        // reading Remove is clicked.
        PostDetailsActivityTest.shown(list, row(list, "abel's meme")).findViewById(R.id.post_dots).performClick();
        for (TextView item : textsOf((ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())) {
            if (item.getText().toString().equals(activity.getString(R.string.Remove))) item.performClick();
        }
        // Removal waits for the confirmation dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        StartApp.settle();

        // The server then answers post_not_found for the deleted post's id.
        assertTrue(Members.call("GET", "/api/v4/posts/" + post.get("id").getAsString(), me.getToken(), null).contains("post_not_found"));
        // The row is also gone from the wall list, with no reload.
        assertEquals(-1, row(list, "abel's meme"));
    }

    @Test
    public void aGifPostFromWriteYourPostUploadsTheFileAndPublishesItsLink() throws Exception {
        AccountResponse me = Members.me("gus");
        NewNavigationActivity wall = openWall();
        PostDetailsActivityTest.shown(topList(wall), 0).performClick();
        // The writer is built from the Intent the wall started on the header click.
        PostActivity post = Robolectric.buildActivity(PostActivity.class, Shadows.shadowOf(wall).getNextStartedActivity()).setup().get();
        // The preview opens the gallery, which answers the GIF picked.
        post.findViewById(R.id.container).performClick();
        // A small file is written to the app's files directory; its exact bytes are compared later
        // with what the server serves.
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dance.gif");
        Files.write(gif.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'});
        // The gallery's answer carries the file path in the "uri" extra.
        Shadows.shadowOf(post).receiveResult(Shadows.shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("uri", gif.getPath()));
        ((TextView) post.findViewById(R.id.tv_caption)).setText("dancing");
        post.findViewById(R.id.tv_post).performClick();
        // Publishing counts as done once PostActivity is finishing.
        StartApp.waitFor("the GIF post to be published", post::isFinishing);

        // The author's posts are fetched by user id; the first post's first attachment holds the
        // published link.
        JsonObject posts = JsonParser.parseString(Members.call("GET", "/api/v4/posts?userId=" + me.getId(), me.getToken(), null)).getAsJsonObject();
        String src = posts.getAsJsonObject("_embedded").getAsJsonArray("posts").get(0).getAsJsonObject()
                .getAsJsonArray("attachments").get(0).getAsJsonObject().get("src").getAsString();
        // The link must lie under /gifs/, and the assertion message prints it on failure.
        assertTrue(src, src.contains("/gifs/"));
        // RequestManager.rewriteUrl turns the stored link into the URL opened here, and the bytes
        // read from it must equal the uploaded file.
        try (InputStream in = new URL(RequestManager.rewriteUrl(src)).openStream()) {
            assertArrayEquals(Files.readAllBytes(gif.toPath()), in.readAllBytes());
        }
    }

    /**
     * Collects TextViews depth-first in child order, recursing into nested ViewGroups; views of
     * other kinds are skipped.
     */
    private static java.util.List<TextView> textsOf(ViewGroup group) {
        java.util.List<TextView> texts = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) texts.add((TextView) group.getChildAt(i));
            else if (group.getChildAt(i) instanceof ViewGroup) texts.addAll(textsOf((ViewGroup) group.getChildAt(i)));
        }
        return texts;
    }

    /** A giveaway of the author that ended a minute ago with nobody in it. */
    public static JsonObject ended(AccountResponse author) throws Exception {
        // The grant funds the 100-memecoin prize set in the body below.
        Members.grant(author, 100, 1);
        // The end date in the form PostActivity sends, a minute ago.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // With UTC the pattern's Z letter writes the offset as +0000.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The end date is 60,000 ms, one minute, before now, so the giveaway is already over when
        // made; the server's answer is returned parsed.
        return JsonParser.parseString(Members.call("POST", "/api/v4/posts", author.getToken(),
                "{\"kind\":\"giveaway\",\"language\":\"en\",\"text\":\"" + author.getNickname() + "'s giveaway\",\"attachments\":[{\"type\":\"image\",\"src\":\"/seed/red.png\"}],"
                        + "\"conditions\":{\"dateEnd\":\"" + format.format(new java.util.Date(System.currentTimeMillis() - 60_000)) + "\",\"prize\":{\"kind\":\"memecoins\",\"amount\":100}}}")).getAsJsonObject();
    }

    /** The list of the wall's Giveaway tab, paged to its end. */
    public static RecyclerView giveawayTab(NewNavigationActivity wall) throws Exception {
        ((ViewPager) wall.findViewById(R.id.memes_wall_view_pager)).setCurrentItem(2);
        // Idling lets the delayed page load run after switching to page 2.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
        RecyclerView list = page(wall.getSupportFragmentManager(), 2).getView().findViewById(R.id.meme_posts_recycler_view);
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        // Each round shows the row just before the last entry and settles, paging further, until
        // the last entry equals Boolean.FALSE; at most 20 rounds run.
        for (int i = 0; i < 20 && !Boolean.FALSE.equals(rows.get(rows.size() - 1)); i++) {
            PostDetailsActivityTest.shown(list, rows.size() - 2);
            StartApp.settle();
        }
        return list;
    }

    /** How many rows of the wall list show this giveaway. */
    private static int rows(RecyclerView list, JsonObject giveaway) {
        int found = 0;
        for (Object row : ((BindAdapter) list.getAdapter()).getList()) {
            // Rows are matched on the giveaway's string id, so the id in the server's JSON and
            // GiveawayData.getId must agree.
            if (row instanceof GiveawayData && giveaway.get("id").getAsString().equals(((GiveawayData) row).getId())) found++;
        }
        return found;
    }

    /** The launcher on a later start, its wall's first page loaded. */
    public static NewNavigationActivity openWall() throws Exception {
        // Marking the first open done makes the launcher take its later-start path.
        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity activity = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        // The page opened loads 100 ms after the wall tells it so.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
        return activity;
    }

    /** The list of the wall's top page (page 1 of the signed-in tabs). */
    private static RecyclerView topList(NewNavigationActivity activity) {
        return page(activity.getSupportFragmentManager(), 1).getView().findViewById(R.id.meme_posts_recycler_view);
    }

    /** The index of the post row with this text in the wall list, or -1. */
    private static int row(RecyclerView list, String text) {
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        for (int i = 0; i < rows.size(); i++) {
            // Only Post rows are compared, and the first one with this description wins.
            if (rows.get(i) instanceof Post && text.equals(((Post) rows.get(i)).getDescription())) return i;
        }
        return -1;
    }

    /** The wall page with this page_num, wherever the fragment managers hold it. */
    public static MemePostsFragment page(FragmentManager manager, int pageNum) {
        for (Fragment fragment : manager.getFragments()) {
            // A MemePostsFragment is matched on its page_num argument.
            if (fragment instanceof MemePostsFragment && fragment.getArguments().getInt("page_num") == pageNum) {
                return (MemePostsFragment) fragment;
            }
            // Otherwise the search goes down into this fragment's child manager, so pages nested
            // in another fragment are found too; null means no manager holds the page.
            MemePostsFragment found = page(fragment.getChildFragmentManager(), pageNum);
            if (found != null) return found;
        }
        return null;
    }
}
