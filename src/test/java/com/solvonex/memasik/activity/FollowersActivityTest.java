/*
 * Robolectric tests for following. Each test seeds accounts and subscriptions through Members,
 * either as calls to the stub server or through AppPreferences. It then drives
 * ProfileFragmentActivity or FollowersActivity and reads the FollowersAdapter lists behind their
 * RecyclerViews. A screen opened by a tap is built from the very intent the tap recorded, so the
 * test sees the extras the app itself passed.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.FollowersAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.fragment.FollowersFragment;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Following from a profile, and the followers list that the profile opens. */
@RunWith(RobolectricTestRunner.class)
public class FollowersActivityTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @org.junit.After
    public void forget() {
        Members.forget();
    }

    @Test
    public void followingFromTheProfileShowsInTheirFollowers() throws Exception {
        AccountResponse carol = Members.me("carol");
        AccountResponse dave = Members.signedUp("dave");
        ProfileFragmentActivity profile = Robolectric.buildActivity(ProfileFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileFragmentActivity.class).putExtra("account", dave)).setup().get();
        // Lets the profile's loads finish before the follow button is tapped.
        StartApp.settle();
        profile.findViewById(R.id.profile_follow).performClick();
        // Follow, then the account and the header's counts: three answers in a row.
        StartApp.settle();
        StartApp.settle();
        // Carol is now Dave's only follower, so the refreshed header counter reads 1.
        assertEquals("1", ((android.widget.TextView) profile.findViewById(R.id.profile_followers)).getText().toString());

        profile.findViewById(R.id.ll_followers).performClick();
        // The tap on the followers block only records the intent; the next line builds
        // FollowersActivity from it.
        Intent started = org.robolectric.Shadows.shadowOf(profile).getNextStartedActivity();
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, started).setup().get();
        StartApp.settle();
        RecyclerView list = followers.findViewById(R.id.follow_recycler_view);
        // Carol at position 0 shows that the follow made on the profile reached the followers list
        // on the server.
        assertEquals(carol.getNickname(), ((FollowersAdapter) list.getAdapter()).getList().get(0).getNickname());
    }

    @Test
    public void unfollowingFromYourFollowingListReachesTheServer() throws Exception {
        AccountResponse zoe = Members.me("zoe");
        AccountResponse abe = Members.signedUp("abe");
        // Zoe follows Abe on the server. Abe's id goes in the path, and Zoe's token makes her the
        // follower.
        Members.call("PUT", "/api/v4/users/me/subscriptions/" + abe.getId(), zoe.getToken(), "{}");
        // Mirrors the same follow in the local following set, so the server and preferences agree
        // before the screen opens.
        new storage.AppPreferences(RuntimeEnvironment.getApplication()).setFollowing(new java.util.HashSet<>(java.util.Collections.singletonList(abe.getId())));
        FollowersActivity following = Robolectric.buildActivity(FollowersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class).putExtra("account", zoe).putExtra("selected", 1)).setup().get();
        StartApp.settle();

        RecyclerView list = (RecyclerView) following.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.follow_recycler_view);
        android.widget.TextView button = list.getChildAt(0).findViewById(R.id.tv_follow);
        assertEquals(following.getString(R.string.Unfollow), button.getText().toString());
        button.performClick();
        StartApp.settle();

        // Zoe's subscriptions from the server must no longer contain Abe's authorId.
        assertEquals(false, Members.call("GET", "/api/v4/users/" + zoe.getId() + "/subscriptions", zoe.getToken(), null).contains("\"authorId\":" + abe.getId()));
        assertEquals(following.getString(R.string.Follow), ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_follow)).getText().toString());
    }

    @Test
    public void aNextPageThatFailedAndIsRetriedShowsEveryFollower() throws Exception {
        AccountResponse star = Members.me("star");
        // This creates 41 followers, one more than the 40 that the first page holds, as checked
        // below. Exactly one follower must therefore arrive with the next page.
        for (int i = 0; i < 41; i++) {
            Members.call("PUT", "/api/v4/users/me/subscriptions/" + star.getId(), Members.signedUp("fan" + i).getToken(), "{}");
        }
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class).putExtra("account", star)).setup().get();
        StartApp.settle();
        android.view.View page = followers.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FollowersFragment && f.getArguments().getInt("page_num") == 0).findFirst().get().getView();
        RecyclerView list = page.findViewById(R.id.follow_recycler_view);
        assertEquals(40, ((FollowersAdapter) list.getAdapter()).getList().size());

        // The connection drops while the next page loads, and is back when the user taps to retry.
        String server = System.getProperty(MemasikServer.PROPERTY);
        // Points the app at a local address whose connection fails, so the next-page request ends
        // in the no-connection state.
        System.setProperty(MemasikServer.PROPERTY, "http://127.0.0.1:1");
        try {
            // Scrolling to position 40, just past the first page, makes the list ask for the next
            // page.
            list.scrollToPosition(40);
            StartApp.waitFor("the page to fail", () -> page.findViewById(R.id.no_connection).getVisibility() == android.view.View.VISIBLE);
        } finally {
            // The finally block restores the address even if the wait times out, so the retry and
            // any later tests reach the stub server again.
            System.setProperty(MemasikServer.PROPERTY, server);
        }
        // Tapping the no-connection view retries the failed page, which now reaches the restored
        // server.
        page.findViewById(R.id.no_connection).performClick();
        StartApp.settle();
        // The list holds 41 followers: 40 from the first page plus the 1 from the retried page.
        assertEquals(41, ((FollowersAdapter) list.getAdapter()).getList().size());
    }
}
