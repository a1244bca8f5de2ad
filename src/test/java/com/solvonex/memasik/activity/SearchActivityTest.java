/*
 * Tests people search against the server. Accounts are signed up with chosen nicknames, a query is
 * typed, the typing pause is waited out and the result list is counted. search types the query,
 * advances the main looper past the pause, settles, and returns the list. A partial nickname finds
 * the full one, also in Cyrillic. Accounts that blocked the signed-in member are left out, and
 * leaving them out must not shorten the pages that follow.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** People search, opened from the wall's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void typingANicknameFindsTheUserAndATapOpensTheirProfile() throws Exception {
        Members.me("iris");
        AccountResponse jack = Members.signedUp("jackson");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        RecyclerView list = search(activity, "jacks");
        // The query is only part of the full nickname, and it still yields exactly one hit.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the whole account as a serializable extra, and that account's id
        // must be the found user's.
        assertEquals(jack.getId(), ((AccountResponse) profile.getSerializableExtra("account")).getId());
    }

    @Test
    public void aNicknameInCyrillicIsFound() throws Exception {
        Members.me("olga");
        // The nickname is changed on the server after sign-up, so the search has to find the
        // updated Cyrillic name by its first four letters.
        Members.call("PUT", "/account/update", Members.signedUp("maria").getToken(), "{\"nickname\":\"мария\"}");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        assertEquals(1, search(activity, "мари").getAdapter().getItemCount());
    }

    @Test
    public void aUserWhoBlockedMeIsNotFound() throws Exception {
        Members.me("kira");
        AccountResponse blocker = Members.signedUp("lenny");
        // The other account blocks the signed-in member, whose id is read from the account the app
        // has stored.
        Members.call("POST", "/account/v2/block/" + new storage.AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).getAccount().getId(), blocker.getToken(), "");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        StartApp.settle();

        assertEquals(0, search(activity, "lenny").getAdapter().getItemCount());
    }

    @Test
    public void aUserWhoBlockedMeDoesNotCutOffTheNextPage() throws Exception {
        Members.me("nora");
        AccountResponse blocker = Members.signedUp("paged");
        Members.call("POST", "/account/v2/block/" + new storage.AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).getAccount().getId(), blocker.getToken(), "");
        // Counting the blocker, 41 accounts match the query.
        for (int i = 0; i < 40; i++) Members.signedUp("paged");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        StartApp.settle();

        RecyclerView list = search(activity, "paged");
        // Scrolling to the last row lets the list ask for the next page. The short looper advance
        // and the settle let that request run and its rows arrive.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StartApp.settle();
        // 41 matches minus the one blocker gives 40, so hiding the blocker must not stop the later
        // page from loading.
        assertEquals(40, list.getAdapter().getItemCount());
    }

    /** Types the query, waits out the typing pause and the answer; the people list. */
    private static RecyclerView search(SearchActivity activity, String query) throws Exception {
        ((EditText) activity.findViewById(R.id.search_text)).setText(query);
        // The search goes out once typing has paused for 500 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
        return activity.findViewById(R.id.rv_list);
    }
}
