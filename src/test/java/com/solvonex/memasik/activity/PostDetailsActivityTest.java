/*
 * Tests for the post details screen, run under Robolectric against the stub server that Members
 * drives. Each test seeds accounts, a post and comments through Members.call, opens
 * PostDetailsActivity by intent extra, clicks its views and then checks two things: the rows held
 * by the list's BindAdapter, and the post JSON the server returns for the same path. Each action
 * that reaches the server is followed by StartApp.settle() before any assertion. The helpers open
 * and shown are shared by the tests, and shown is public so other screen tests can reuse it.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.viewholder.GiveawayViewHolderTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** A post's details, opened the way the wall opens them (extra post_id). */
@RunWith(RobolectricTestRunner.class)
public class PostDetailsActivityTest {

    @Test
    public void showsTheCommentsAndAddingOneReachesTheServer() throws Exception {
        // erin comes from Members.me and is the account the screen acts as. frank is a second
        // account whose comment is written straight to the server, so the screen has to load it
        // rather than add it itself.
        Members.me("erin");
        AccountResponse frank = Members.signedUp("frank");
        JsonObject post = Members.post(frank, "frank's meme");
        // The REST path uses the post's "id", while open passes its "idOld" as the int extra, so
        // one post is addressed by two different keys.
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", frank.getToken(), "{\"text\":\"first!\"}");

        PostDetailsActivity activity = open(post);
        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        // Row 0 of the adapter holds the post, so the first comment is at row 1.
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        assertEquals("first!", ((Comment) rows.get(1)).getText());

        ((EditText) activity.findViewById(R.id.et_comment)).setText("second");
        // Sending posts the typed text. Settling lets the request and its callback finish, so both
        // the server and the adapter can be read afterwards.
        activity.findViewById(R.id.iv_send_comment).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", path, frank.getToken(), null)).getAsJsonObject();
        // The server keeps comments in the order they were added, so the new one is at index 1
        // behind "first!". On screen it is at row 2, behind the post row and that comment.
        assertEquals("second", stored.getAsJsonArray("comments").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("second", ((Comment) ((BindAdapter) list.getAdapter()).getList().get(2)).getText());
    }

    @Test
    public void aCommentWithNoAuthorIsListedWithItsReply() throws Exception {
        AccountResponse me = Members.me("gina");
        JsonObject post = Members.post(me, "gina's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", me.getToken(), "{\"text\":\"gone\"}");
        JsonObject stored = JsonParser.parseString(Members.call("GET", path, me.getToken(), null)).getAsJsonObject();
        // Replies are addressed by "old:" followed by the comment's idOld, not by its "id".
        String comment = stored.getAsJsonArray("comments").get(0).getAsJsonObject().get("idOld").getAsString();
        Members.call("POST", path + "/comments/old:" + comment + "/replies", me.getToken(), "{\"text\":\"still here\"}");
        stored = JsonParser.parseString(Members.call("GET", path, me.getToken(), null)).getAsJsonObject();
        // As a deleted comment comes: no user id, with its reply kept.
        JsonObject deleted = stored.getAsJsonArray("comments").get(0).getAsJsonObject();
        // Making the stored comment look deleted means setting userId to JSON null and type to
        // "deleted", while its reply stays in place.
        deleted.add("userId", com.google.gson.JsonNull.INSTANCE);
        deleted.addProperty("type", "deleted");

        // The parser is called directly with the edited JSON, so no screen is opened in this test.
        // The current user's id is passed to its constructor.
        java.util.List<Comment> comments = new mapper.PostResponseParser(me.getId())
                .toComments(new com.google.gson.Gson().fromJson(stored, com.solvonex.memasik.api.response.PostN.class));
        // A comment with no userId must parse to a null account, and its reply must still sit
        // under getSubComments.
        assertEquals(null, comments.get(0).getAccount());
        assertEquals("still here", comments.get(0).getSubComments().get(0).getText());
    }

    @Test
    public void likingACommentReachesTheServer() throws Exception {
        Members.me("tina");
        AccountResponse uma = Members.signedUp("uma");
        JsonObject post = Members.post(uma, "uma's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", uma.getToken(), "{\"text\":\"like me\"}");
        PostDetailsActivity activity = open(post);

        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        // shown scrolls row 1, the only comment, into view so that its holder exists before the
        // like icon is clicked.
        shown(list, 1).findViewById(R.id.iv_comment_like).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", path, uma.getToken(), null)).getAsJsonObject();
        // One click must leave exactly one entry in the first comment's likes array on the server.
        assertEquals(1, stored.getAsJsonArray("comments").get(0).getAsJsonObject().getAsJsonArray("likes").size());
    }

    @Test
    public void deletingOwnCommentFromItsMenuRemovesItThereAndOnTheServer() throws Exception {
        AccountResponse me = Members.me("vera");
        JsonObject post = Members.post(Members.signedUp("walt"), "walt's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", me.getToken(), "{\"text\":\"oops\"}");
        PostDetailsActivity activity = open(post);

        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        // The dots open a menu dialog, and its delete item opens a confirmation. getLatestDialog
        // returns the newest dialog each time, which is why the two clicks reach the two dialogs
        // in turn.
        shown(list, 1).findViewById(R.id.iv_comment_dots).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", path, me.getToken(), null)).getAsJsonObject();
        assertEquals(0, stored.getAsJsonArray("comments").size());
        // Only the post row is left once the sole comment is gone.
        assertEquals(1, ((BindAdapter) list.getAdapter()).getList().size());
    }

    @Test
    public void editingOwnCommentFromItsMenuChangesItThereAndOnTheServer() throws Exception {
        AccountResponse me = Members.me("yves");
        JsonObject post = Members.post(Members.signedUp("zack"), "zack's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", me.getToken(), "{\"text\":\"nice mem\"}");
        PostDetailsActivity activity = open(post);

        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        shown(list, 1).findViewById(R.id.iv_comment_dots).performClick();
        // Choosing edit makes the next send change this comment instead of adding a new one. The
        // server check expects the same single comment, at index 0, with the new text.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).performClick();
        ((EditText) activity.findViewById(R.id.et_comment)).setText("nice meme");
        activity.findViewById(R.id.iv_send_comment).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", path, me.getToken(), null)).getAsJsonObject();
        assertEquals("nice meme", stored.getAsJsonArray("comments").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("nice meme", ((Comment) ((BindAdapter) list.getAdapter()).getList().get(1)).getText());
    }

    @Test
    public void aGuestIsAskedToRegisterAndTheCommentIsNotSent() throws Exception {
        JsonObject post = Members.post(Members.signedUp("xavi"), "xavi's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        // The guest is created by an empty POST to /account/create and stored through
        // AppPreferences, so the screen acts as that account.
        AccountResponse guest = new com.google.gson.Gson().fromJson(Members.call("POST", "/account/create", null, "{}"), AccountResponse.class);
        new storage.AppPreferences(RuntimeEnvironment.getApplication()).setAccount(guest);
        PostDetailsActivity activity = open(post);

        ((EditText) activity.findViewById(R.id.et_comment)).setText("hello");
        activity.findViewById(R.id.iv_send_comment).performClick();
        StartApp.settle();

        // Instead of sending, the screen shows a dialog, and the server still holds no comments
        // for the post.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JsonObject stored = JsonParser.parseString(Members.call("GET", path, guest.getToken(), null)).getAsJsonObject();
        assertEquals(0, stored.getAsJsonArray("comments").size());
    }

    @Test
    public void takingPartInAGiveawayTurnsItsHeadersButton() throws Exception {
        Members.me("gail");
        AccountResponse hank = Members.signedUp("hank");
        Members.grant(hank, 200, 1);
        JsonObject giveaway = GiveawayViewHolderTest.giveaway(hank);
        // Here the screen is opened with a "giveaway_id" extra instead of "post_id", and the
        // giveaway's header then sits at row 0.
        PostDetailsActivity activity = Robolectric.buildActivity(PostDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostDetailsActivity.class).putExtra("giveaway_id", giveaway.get("idOld").getAsInt())).setup().get();
        StartApp.settle();

        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        shown(list, 0).findViewById(R.id.btn_get_in).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        StartApp.settle();
        // The header holder is fetched again through shown after the confirmation, and its button
        // must now read the rating_dialog_cancel string.
        assertEquals(activity.getString(R.string.rating_dialog_cancel), ((TextView) shown(list, 0).findViewById(R.id.btn_get_in)).getText().toString());
    }

    /** The row at this position, scrolled into view. */
    public static android.view.View shown(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds rows that have been laid out. The scroll
        // plus a 100 ms idle of the main looper gets the row laid out first; without them the
        // lookup can return null and the .itemView call would throw.
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The details screen as the wall opens it. */
    private static PostDetailsActivity open(JsonObject post) throws Exception {
        // setup() takes the activity through creation up to a resumed state. The settle afterwards
        // waits for the post and its comments to load.
        PostDetailsActivity activity = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class).putExtra("post_id", post.get("idOld").getAsInt())).setup().get();
        StartApp.settle();
        return activity;
    }
}
