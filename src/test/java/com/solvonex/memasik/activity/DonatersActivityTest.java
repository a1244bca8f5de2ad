/*
 * Checks that a gift sent from the supporters screen puts the sender at the top of the post's
 * supporter list and lowers the balance shown by 5. The flow runs in one direction. The test makes
 * two accounts through Members, posts as one of them, and opens DonatersActivity for that post. It
 * opens the gift sheet with the donate button, taps the first gift twice, and then reads the
 * list's adapter and the balance text.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountGifts;
import com.solvonex.memasik.api.response.AccountResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/** A post's supporters, and a gift sent from their screen's gift sheet. */
@RunWith(RobolectricTestRunner.class)
public class DonatersActivityTest {

    /**
     * JUnit runs this after every test in the class, even one that fails, so Members.forget is
     * always called before the next test starts.
     */
    @After
    public void forget() {
        Members.forget();
    }

    @Test
    public void aGiftSentFromTheSheetListsTheSenderAndCostsTheBalance() throws Exception {
        AccountResponse rita = Members.me("rita");
        AccountResponse sam = Members.signedUp("sam");
        // This screen takes the post's integer "idOld" as its postId extra, not the string "id"
        // that the tag tests read back.
        int post = Members.post(sam, "sam's meme").get("idOld").getAsInt();
        DonatersActivity supporters = Robolectric.buildActivity(DonatersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DonatersActivity.class).putExtra("postId", post)).setup().get();
        // Settling after the build lets the screen's first load finish before the donate button is
        // tapped.
        StartApp.settle();
        supporters.findViewById(R.id.tv_donate).performClick();
        StartApp.settle();

        // The sheet is looked up by its fragment tag. Its view is read only after the settle that
        // follows the donate tap.
        RecyclerView gifts = supporters.getSupportFragmentManager().findFragmentByTag("DonatBottomFragment").getView().findViewById(R.id.rv_gifts);
        // The sheet ignores taps in its first 0.8 s; the first tap picks the gift, the second sends it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both taps go to child 0, so the same gift is picked and then sent.
        gifts.getChildAt(0).performClick();
        StartApp.settle();
        gifts.getChildAt(0).performClick();
        StartApp.settle();

        RecyclerView list = supporters.findViewById(R.id.recycler_view);
        // The first row of the supporters list is cast to AccountGifts. The check expects that row
        // to be the sender's.
        AccountGifts row = (AccountGifts) ((BindAdapter) list.getAdapter()).getList().get(0);
        assertEquals(rita.getNickname(), row.getAccountResponse().getNickname());
        // The cast to int applies before the subtraction. For example, a cash value of 100.0 gives
        // the expected text "95", and any fraction is dropped first.
        assertEquals(String.valueOf((int) rita.getCash() - 5), ((TextView) supporters.findViewById(R.id.tv_balance)).getText().toString());
    }
}
