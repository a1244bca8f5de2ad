/*
 * Tests for another user's profile screen, opened by a "account", "accountN" or "nickname" extra,
 * against the stub server that Members drives. Row 0 of the list's BindAdapter holds the account
 * and the posts follow it. The tests cover reporting, messaging, a comment count updated when the
 * post details screen returns, a server answer that arrives after the screen has stopped, offline
 * loading and paging. Each action that reaches the server is followed by StartApp.settle(), and
 * Members.forget runs after every test.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's profile, opened the way the app's lists open it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentActivityTest {

    @org.junit.After
    public void forget() {
        // Runs after each test in this class, whether it passed or not.
        Members.forget();
    }

    @Test
    public void anotherUsersProfileShowsTheirPosts() throws Exception {
        Members.me("alice");
        AccountResponse bob = Members.signedUp("bob");
        Members.post(bob, "bob's meme");

        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", bob)).setup().get();
        com.solvonex.memasik.StartApp.settle();

        assertEquals(bob.getNickname(), ((TextView) activity.findViewById(R.id.tv_profile_title)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.profile_recycler_view);
        java.util.List<Object> rows = ((com.solvonex.memasik.adapter.BindAdapter) list.getAdapter()).getList();
        // The two rows are bob's account row and his single post.
        assertEquals(2, rows.size());
        assertEquals("bob's meme", ((Post) rows.get(1)).getDescription());
    }

    @Test
    public void anAccountReportedForAnotherReasonSendsTheTypedExplanation() throws Exception {
        Members.me("rita");
        AccountResponse sam = Members.signedUp("sam");
        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", sam)).setup().get();
        com.solvonex.memasik.StartApp.settle();

        activity.findViewById(R.id.profile_dots).performClick();
        // The dots open a PopupWindow rather than a dialog, so its content is found through the
        // application's shadow, and the report entry is matched by its string.
        android.view.ViewGroup menu = (android.view.ViewGroup) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (android.view.View item : menu.getTouchables()) {
            if (item instanceof TextView && ((TextView) item).getText().toString().equals(activity.getString(R.string.Report_str))) item.performClick();
        }
        android.app.Dialog report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) report.findViewById(R.id.report_other)).setChecked(true);
        ((android.widget.EditText) report.findViewById(R.id.report_other_text)).setText("steals memes");
        report.findViewById(R.id.report_send).performClick();
        com.solvonex.memasik.StartApp.settle();

        // The stub backend's stored reports are matched as text. The report must name sam's id as
        // bad_account_id and carry the typed reason.
        String sent = Members.backend("reports").toString();
        assertEquals(true, sent.contains("\"bad_account_id\":" + sam.getId()) && sent.contains("steals memes"));
    }

    @Test
    public void aCommentAddedOnThePostsDetailsShowsInTheProfileOnReturn() throws Exception {
        Members.me("nina");
        AccountResponse omar = Members.signedUp("omar");
        Members.post(omar, "omar's meme");
        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", omar)).setup().get();
        com.solvonex.memasik.StartApp.settle();

        RecyclerView list = profile.findViewById(R.id.profile_recycler_view);
        // Clicking row 1, the post, starts the details screen for a result. The details activity
        // is then built from that exact intent.
        PostDetailsActivityTest.shown(list, 1).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = org.robolectric.Shadows.shadowOf(profile).getNextStartedActivityForResult();
        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class, started.intent).setup().get();
        com.solvonex.memasik.StartApp.settle();
        ((android.widget.EditText) details.findViewById(R.id.et_comment)).setText("nice");
        details.findViewById(R.id.iv_send_comment).performClick();
        com.solvonex.memasik.StartApp.settle();
        details.finish();
        // Finishing the details screen and then passing its result code and intent back to the
        // profile repeats what the app does on return.
        org.robolectric.Shadows.shadowOf(profile).receiveResult(started.intent, org.robolectric.Shadows.shadowOf(details).getResultCode(),
                org.robolectric.Shadows.shadowOf(details).getResultIntent());

        java.util.List<Object> rows = ((com.solvonex.memasik.adapter.BindAdapter) list.getAdapter()).getList();
        // The post row must now count the one comment added on the details screen.
        assertEquals(Integer.valueOf(1), ((Post) rows.get(1)).getCommentsCount());
    }

    @Test
    public void aMutualFollowerCanBeMessagedFromTheirProfile() throws Exception {
        AccountResponse me = Members.me("kate");
        AccountResponse liam = Members.signedUp("liam");
        Members.call("PUT", "/api/v4/users/me/subscriptions/" + liam.getId(), me.getToken(), "{}");
        // Each account subscribes to the other, so they follow one another.
        Members.call("PUT", "/api/v4/users/me/subscriptions/" + me.getId(), liam.getToken(), "{}");
        new storage.AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        // The navigation screen is built and settled before the profile opens.
        Robolectric.buildActivity(NewNavigationActivity.class).setup();
        com.solvonex.memasik.StartApp.settle();

        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", liam)).setup().get();
        com.solvonex.memasik.StartApp.settle();
        profile.findViewById(R.id.profile_send).performClick();
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        com.solvonex.memasik.StartApp.settle();
        ((android.widget.EditText) chat.findViewById(R.id.message_text)).setText("hi liam");
        chat.findViewById(R.id.send_message).performClick();
        com.solvonex.memasik.StartApp.settle();

        // The message must show up in liam's own dialogs list on the server.
        assertEquals(true, Members.call("GET", "/chat/dialogs", liam.getToken(), null).contains("hi liam"));
    }

    @Test
    public void aGiveawayParticipantsProfileLeftWhileLoadingShowsOnReturn() throws Exception {
        Members.me("pia");
        AccountResponse quin = Members.signedUp("quin");
        org.robolectric.android.controller.ActivityController<ProfileFragmentActivity> controller = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class)
                        .putExtra("accountN", new com.solvonex.memasik.api.response.UserN("", quin.getId(), false, quin.getNickname(), 1)));
        // The server answers only once the screen has been left.
        java.lang.reflect.Field running = com.solvonex.memasik.stub.server.MemasikServer.class.getDeclaredField("running");
        // The server instance is read from the static field running, which is why get(null) is
        // used, and its com.sun HttpServer from the field http.
        java.lang.reflect.Field http = com.solvonex.memasik.stub.server.MemasikServer.class.getDeclaredField("http");
        running.setAccessible(true);
        http.setAccessible(true);
        java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
        ((com.sun.net.httpserver.HttpServer) http.get(running.get(null))).getExecutor().execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The screen is created, paused, saved and stopped while the latch is still closed. Only
        // then is it released, so the load finishes after the screen has left.
        controller.setup().pause().saveInstanceState(new android.os.Bundle()).stop();
        left.countDown();
        com.solvonex.memasik.StartApp.settle();
        // On return the title must show the nickname that arrived while the screen was stopped.
        controller.start().resume();
        com.solvonex.memasik.StartApp.settle();

        assertEquals(quin.getNickname(), ((TextView) controller.get().findViewById(R.id.tv_profile_title)).getText().toString());
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSo() throws Exception {
        Members.me("vera");
        AccountResponse walt = Members.signedUp("walt");
        // The activity is built inside Members.offline, so its profile request fails and a
        // No_Internet toast is expected.
        ProfileFragmentActivity activity = Members.offline(() -> Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class)
                        .putExtra("accountN", new com.solvonex.memasik.api.response.UserN("", walt.getId(), false, walt.getNickname(), 1))).setup().get());

        assertEquals(activity.getString(R.string.No_Internet), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileLinkOpensTheProfileByNickname() throws Exception {
        Members.me("xena");
        AccountResponse yuri = Members.signedUp("yuri");
        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("nickname", yuri.getNickname())).setup().get();
        com.solvonex.memasik.StartApp.settle();

        RecyclerView list = activity.findViewById(R.id.profile_recycler_view);
        assertEquals(yuri.getId(), ((AccountResponse) ((com.solvonex.memasik.adapter.BindAdapter) list.getAdapter()).getList().get(0)).getId());
        assertEquals(yuri.getNickname(), ((TextView) activity.findViewById(R.id.tv_profile_title)).getText().toString());
    }

    @Test
    public void scrollingDownTheOwnProfileShowsTheEleventhPost() throws Exception {
        AccountResponse me = Members.me("olga");
        Members.grant(me, 0, 10);
        for (int i = 1; i <= 11; i++) Members.post(me, "meme " + i);
        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", me)).setup().get();
        com.solvonex.memasik.StartApp.settle();

        RecyclerView list = activity.findViewById(R.id.profile_recycler_view);
        // Scrolling to the last row makes the screen load the next page of posts, and the settle
        // waits for it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        com.solvonex.memasik.StartApp.settle();
        java.util.List<Object> rows = ((com.solvonex.memasik.adapter.BindAdapter) list.getAdapter()).getList();
        // Once the next page has loaded there are 13 rows, and the last one, at index 12, is the
        // first and oldest post.
        assertEquals(13, rows.size());
        assertEquals("meme 1", ((Post) rows.get(12)).getDescription());
    }
}
