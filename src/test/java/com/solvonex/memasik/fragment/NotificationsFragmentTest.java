/*
 * Seeds the server through Members, with a second account acting on the signed-in member over the
 * HTTP API, then opens NewNavigationActivity and reads the first row of its notifications list.
 * markFirstOpenDone runs before the activity is built, and StartApp.settle runs before the list is
 * read so the notifications have loaded. After each test Members.forget drops the signed-in
 * member, so the next test signs in afresh.
 */
package com.solvonex.memasik.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.api.response.AccountResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.AppPreferences;

/** The notifications tab of the signed-in home screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    @org.junit.After
    public void forget() {
        Members.forget();
    }

    @Test
    public void aLikeOnYourPostShowsInTheNotifications() throws Exception {
        AccountResponse gina = Members.me("gina");
        AccountResponse hank = Members.signedUp("hank");
        com.google.gson.JsonObject posted = Members.post(gina, "gina's meme");
        // The likes route takes the numeric idOld behind an "old:" prefix, while the delete below
        // uses the post's string id.
        int post = posted.get("idOld").getAsInt();
        Members.call("POST", "/api/v4/posts/old:" + post + "/likes", hank.getToken(), "{}");

        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity home = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        RecyclerView list = home.findViewById(R.id.notifications_recycler_view);
        // The first child of the list is the row expected to hold the newest notification.
        TextView text = list.getChildAt(0).findViewById(R.id.notification_text);
        // The expected text is the liker's nickname, one space, then the likes_your_post string.
        assertEquals(hank.getNickname() + " " + home.getString(R.string.likes_your_post), text.getText().toString());
        // A liked post would head the shared stand-in's top feed in later tests.
        Members.call("DELETE", "/api/v4/posts/" + posted.get("id").getAsString(), gina.getToken(), null);
    }

    @Test
    public void coinsFromAUserNamedAfterTheCoinsShowInTheNotifications() throws Exception {
        AccountResponse ina = Members.me("ina");
        AccountResponse sender = Members.signedUp("memecoinsfan");
        // Members.grant sets up the sender's account so that it has coins to send.
        Members.grant(sender, 100, 2);
        // The body is built by hand and sends 5 coins to ina by nickname.
        Members.call("POST", "/account/send/coins", sender.getToken(), "{\"nickname\":\"" + ina.getNickname() + "\",\"amount\":5}");

        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity home = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        RecyclerView list = home.findViewById(R.id.notifications_recycler_view);
        String text = ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString();
        // Only the start is checked: the sender's nickname, a space and the sent_you string. The
        // sender's name contains the word memecoins, and the row must still begin with it as a
        // nickname.
        assertEquals(true, text.startsWith(sender.getNickname() + " " + home.getString(R.string.sent_you)));
    }
}
