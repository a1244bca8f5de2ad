/*
 * Checks a giveaway post's row under Robolectric: joining from the author's profile and from the
 * wall's Giveaway tab, opening the author's profile from the name, and the winner strip of a
 * giveaway nobody won. The tests make accounts through Members, create the giveaway on the server,
 * open the screen, tap in the row, and check the result on the server or in what Robolectric
 * recorded.
 */
package com.solvonex.memasik.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PostDetailsActivityTest;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.fragment.WallFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;


/** A giveaway row on its author's profile and on the wall's Giveaway tab. */
@RunWith(RobolectricTestRunner.class)
public class GiveawayViewHolderTest {

    /**
     * JUnit runs this after every test, even a failing one, so Members.forget() is always called.
     */
    @After
    public void forget() {
        Members.forget();
    }

    @Test
    public void joiningAGiveawayReachesTheServerAndTurnsTheButton() throws Exception {
        // The first account's token reads the post back at the end; the second account writes the
        // giveaway and owns the profile shown.
        AccountResponse tina = Members.me("tina");
        AccountResponse uma = Members.signedUp("uma");
        // Each test that posts with giveaway() calls grant on the author first.
        Members.grant(uma, 200, 1);
        JsonObject giveaway = giveaway(uma);
        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", uma)).setup().get();
        StartApp.settle();

        RecyclerView list = profile.findViewById(R.id.profile_recycler_view);
        // Child 1 is the row under the profile header, here the giveaway; its join button asks for
        // confirmation, which the next line gives.
        list.getChildAt(1).findViewById(R.id.btn_get_in).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        StartApp.settle();

        // The post is read back from the server, so the join is checked where it was stored, not
        // only on screen.
        String stored = Members.call("GET", "/api/v4/posts/" + giveaway.get("id").getAsString(), tina.getToken(), null);
        assertTrue(stored.contains("\"participantsCount\":1"));
        // The refreshed rows are laid out on the next frame; the header, now with the followed
        // author's switch, may push the giveaway below the screen.
        list.scrollToPosition(1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // After joining, the button shows the rating_dialog_cancel text.
        assertEquals(profile.getString(R.string.rating_dialog_cancel),
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_get_in)).getText().toString());
    }

    @Test
    public void takingPartFromTheWallsGiveawayTabReachesTheServer() throws Exception {
        AccountResponse xavi = Members.me("xavi");
        AccountResponse yara = Members.signedUp("yara");
        Members.grant(yara, 200, 1);
        JsonObject giveaway = giveaway(yara);
        // The wall and its Giveaway tab's list come from helpers in WallFragmentTest.
        NewNavigationActivity wall = WallFragmentTest.openWall();
        RecyclerView list = WallFragmentTest.giveawayTab(wall);
        // The tab may hold other rows, so the adapter's list is searched for the GiveawayData
        // whose id matches the new post.
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        int row = 0;
        while (!(rows.get(row) instanceof GiveawayData) || !giveaway.get("id").getAsString().equals(((GiveawayData) rows.get(row)).getId())) row++;
        // shown gives the view for that adapter position; its join button is tapped and the dialog
        // confirmed.
        PostDetailsActivityTest.shown(list, row).findViewById(R.id.btn_get_in).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        StartApp.settle();
        assertTrue(Members.call("GET", "/api/v4/posts/" + giveaway.get("id").getAsString(), xavi.getToken(), null).contains("\"participantsCount\":1"));
    }

    @Test
    public void theAuthorsNameOpensTheirProfile() throws Exception {
        Members.me("vera");
        AccountResponse walt = Members.signedUp("walt");
        Members.grant(walt, 200, 1);
        giveaway(walt);
        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", walt)).setup().get();
        StartApp.settle();
        ((RecyclerView) profile.findViewById(R.id.profile_recycler_view)).getChildAt(1).findViewById(R.id.post_profile_nickname).performClick();

        // The tap only records a start; that intent is built into a second profile screen to see
        // whose profile it opens.
        Intent started = org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity();
        ProfileFragmentActivity author = Robolectric.buildActivity(ProfileFragmentActivity.class, started).setup().get();
        StartApp.settle();
        assertEquals(walt.getNickname(), ((TextView) author.findViewById(R.id.tv_profile_title)).getText().toString());
    }

    @Test
    public void theWinnerStripOfAGiveawayNobodyWonOpensNothing() throws Exception {
        Members.me("abel");
        AccountResponse bea = Members.signedUp("bea");
        // The giveaway here comes from WallFragmentTest.ended, in place of giveaway().
        WallFragmentTest.ended(bea);
        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", bea)).setup().get();
        StartApp.settle();
        ((RecyclerView) profile.findViewById(R.id.profile_recycler_view)).getChildAt(1).findViewById(R.id.ll_giveaway_winner).performClick();
        // No activity was started: the strip ignores the tap when nobody won.
        assertNull(Shadows.shadowOf(profile).getNextStartedActivity());
    }

    /** A giveaway of the author, a day long, with a prize of 100 coins. */
    public static JsonObject giveaway(AccountResponse author) throws Exception {
        // Instant.toString gives the end time, one day after now, in ISO-8601 form, sent as
        // dateEnd.
        String end = java.time.Instant.now().plus(java.time.Duration.ofDays(1)).toString();
        // The server's answer to the POST is parsed, and callers read the new post's id from it.
        JsonObject giveaway = JsonParser.parseString(Members.call("POST", "/api/v4/posts", author.getToken(),
                "{\"kind\":\"giveaway\",\"language\":\"en\",\"text\":\"win\",\"attachments\":[{\"type\":\"image\",\"src\":\"/seed/red.png\"}],"
                        + "\"conditions\":{\"dateEnd\":\"" + end + "\",\"prize\":{\"kind\":\"memecoins\",\"amount\":100}}}")).getAsJsonObject();
        return giveaway;
    }
}
