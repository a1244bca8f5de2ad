/*
 * Checks coin transfers against the server. send opens a fresh screen, fills nickname, amount and
 * purpose, waits past the double-tap window, taps send and settles. Balances are read back with
 * GET /account/me parsed into WrappedResponse, and refusals come from the error text view.
 * Members.grant prepares the sender; without it the first send gets the level refusal.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sending coins to a nickname, and the server's refusals that the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class SendCoinsActivityTest {

    @org.junit.After
    public void forget() {
        // Runs after every test. It is the same call the sign-in tests make to drop an account
        // between two sign-ins.
        Members.forget();
    }

    private static SendCoinsActivity send(String nickname, String amount) throws Exception {
        SendCoinsActivity screen = Robolectric.buildActivity(SendCoinsActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.send_coins_nickname)).setText(nickname);
        ((TextView) screen.findViewById(R.id.send_coins_amount)).setText(amount);
        ((TextView) screen.findViewById(R.id.send_coins_purpose)).setText("thanks");
        // A tap within 0.8 s of the screen's clock start counts as a double tap.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screen.findViewById(R.id.send_coins_send).performClick();
        StartApp.settle();
        return screen;
    }

    @Test
    public void sendingCoinsMovesTheBalance() throws Exception {
        AccountResponse ivan = Members.me("ivan");
        Members.grant(ivan, 100, 2);
        AccountResponse judy = Members.signedUp("judy");
        SendCoinsActivity screen = send(judy.getNickname(), "30");
        // After the grant the sender holds 100, which the last test confirms, so sending 30 shows
        // 100 - 30 = 70.
        assertEquals("70", ((TextView) screen.findViewById(R.id.send_coins_balance)).getText().toString());
        // The receiver's server balance must grow by exactly the 30 sent, compared with zero
        // tolerance.
        assertEquals(judy.getCash() + 30, new com.google.gson.Gson().fromJson(
                Members.call("GET", "/account/me", judy.getToken(), null), com.solvonex.memasik.api.response.WrappedResponse.class).getAccount().getCash(), 0);
    }

    @Test
    public void theServersRefusalsAreShown() throws Exception {
        AccountResponse kate = Members.me("kate");
        String liam = Members.signedUp("liam").getNickname();
        SendCoinsActivity screen = send(liam, "20");
        // The order matters. With no grant, the level refusal shows first. Granting 10 clears it,
        // so the second send is refused because 20 is more than the balance. The last send names
        // an account that does not exist.
        assertEquals(screen.getString(R.string.You_should_be_at_least_level), error(screen));
        Members.grant(kate, 10, 2);
        assertEquals(screen.getString(R.string.not_enough_memecoins), error(send(liam, "20")));
        assertEquals(screen.getString(R.string.nickname_not_found), error(send("nobody", "20")));
    }

    @Test
    public void anAmountTooLargeForTheCounterSendsNothing() throws Exception {
        AccountResponse mary = Members.me("mary");
        Members.grant(mary, 100, 2);
        SendCoinsActivity screen = send(Members.signedUp("ned").getNickname(), "3000000000");
        // 3000000000 is past the int maximum of 2147483647. The screen shows the minimum-amount
        // message, and the sender's balance stays at the granted 100.
        assertEquals(screen.getString(R.string.Minimum_coins_amount), error(screen));
        assertEquals(100, new com.google.gson.Gson().fromJson(
                Members.call("GET", "/account/me", mary.getToken(), null), com.solvonex.memasik.api.response.WrappedResponse.class).getAccount().getCash(), 0);
    }

    private static String error(SendCoinsActivity screen) {
        return ((TextView) screen.findViewById(R.id.send_coins_error)).getText().toString();
    }
}
