/*
 * Tests for the coin shop, the two premium screens, the paywall, the limited offer and the welcome
 * and login pages, each started from the same intent its caller builds. Signing in, the
 * first-start state and the me lookup come from AccountTestBase. Server state is read back through
 * cash() and me(token), and app state through AppPreferences. Since no store billing runs, each
 * purchase attempt must leave no stored purchase and unchanged coins. Some tests alter the stub
 * backend directly, either through Members.backend maps or by setting an account's nextReward
 * through reflection, before opening the shop.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.MarketAdapter;
import com.solvonex.memasik.api.response.AvailableReward;
import com.solvonex.memasik.fragment.ShopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import storage.AppPreferences;

/** The shop, the premium screens and the welcome pages, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest extends AccountTestBase {

    /**
     * Each call builds a new AppPreferences on the application, so every read reflects whatever
     * the screens stored last.
     */
    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** The account's coins as the server holds them. */
    private static float cash() throws Exception {
        // The coin count comes from the JSON that me returns for the stored account's token, under
        // account.cash.
        return JsonParser.parseString(me(prefs().getAccount().getToken())).getAsJsonObject().get("account").getAsJsonObject().get("cash").getAsFloat();
    }

    /** Signs in, then opens the shop from the drawer's entry; answers its grid once built. */
    private static RecyclerView shopFromTheDrawer(String email) throws Exception {
        // The account must be signed in and first open marked done before the navigation screen is
        // built; the drawer's shop entry is clicked after that.
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), email);
        prefs().markFirstOpenDone();
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        nav.findViewById(R.id.shop).performClick();
        Intent opened;
        // The loop drains started intents until it reaches one addressed to
        // SingleFragmentActivity, skipping any intent without an explicit component. If no such
        // intent exists, getNextStartedActivity returns null and the loop throws.
        do opened = shadowOf(nav).getNextStartedActivity();
        while (opened.getComponent() == null || !SingleFragmentActivity.class.getName().equals(opened.getComponent().getClassName()));
        // The shop is built from the intent the drawer actually sent, so it gets the same extras
        // the app would give it.
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class, opened).setup().get();
        StartApp.settle();
        return shop.findViewById(R.id.coin_market_recycler_view);
    }

    @Test
    public void theShopListsCoinPacksWithPricesAndBuyingOneStaysUnpaid() throws Exception {
        RecyclerView grid = shopFromTheDrawer("packs@example.org");
        float cash = cash();
        // Position 1 is the 500-coin pack priced at $0.99, and position 0 is the free-coins tile.
        View pack = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("$0.99", ((TextView) pack.findViewById(R.id.market_item_price_money)).getText().toString());
        assertEquals("500 " + pack.getContext().getString(R.string.Memecoins_str), ((TextView) pack.findViewById(R.id.market_item_header)).getText().toString());
        pack.performClick();
        StartApp.settle();
        assertNull(prefs().getPurchase());
        // A delta of 0 requires the balance to be exactly unchanged, because no payment completed.
        assertEquals(cash, cash(), 0);
    }

    @Test
    public void vipForCoinsInTheShopTakesTheCoinsOnTheServer() throws Exception {
        RecyclerView grid = shopFromTheDrawer("vip@example.org");
        float cash = cash();
        // Position 4 may be off screen, so the grid is scrolled and the looper idled before its
        // holder is looked up.
        grid.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        StartApp.settle();
        // Confirming the dialog must take 30 coins on the server and set is_vip in the account
        // JSON.
        assertEquals(cash - 30, cash(), 0);
        assertTrue(me(prefs().getAccount().getToken()).contains("\"is_vip\":true"));
    }

    /** The shop as its link starts it; answers the free-coins tile's price line once the grid is built. */
    private static TextView freeCoinsPrice() throws Exception {
        // Only the "fragment" extra is set here, so the screen shows the shop directly, without
        // the drawer.
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class, new Intent().putExtra("fragment", "shop")).setup().get();
        StartApp.settle();
        View tile = ((RecyclerView) shop.findViewById(R.id.coin_market_recycler_view)).findViewHolderForAdapterPosition(0).itemView;
        return tile.findViewById(R.id.market_item_price_memecoins_text);
    }

    @Test
    public void theFreeCoinsTileRewardsThroughTheAdAndTheServerThenShowsTheWait() throws Exception {
        RecyclerView grid = shopFromTheDrawer("free@example.org");
        float cash = cash();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.settle();
        // The ad reward path must add exactly 5 coins on the server.
        assertEquals(cash + 5, cash(), 0);
        TextView price = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.market_item_price_memecoins_text);
        // The tile must now show an hh:mm:ss countdown with hours 00 or 01. For example,
        // "01:59:58" passes and "02:00:00" fails.
        assertTrue(price.getText().toString(), price.getText().toString().matches("0[01]:\\d\\d:\\d\\d"));
        assertEquals(grid.getContext().getString(R.string.until_next_free_coins),
                ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.market_info_tv)).getText().toString());
    }

    @Test
    public void theFreeCoinsTileCountsDownAWaitOfTenHoursOrMore() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "twelve@example.org");
        // The stub backend's accounts map is keyed by account id. nextReward is private, so it is
        // set through reflection.
        Object account = ((Map<?, ?>) Members.backend("accounts")).get(prefs().getAccount().getId());
        Field next = account.getClass().getDeclaredField("nextReward");
        next.setAccessible(true);
        // 12 * 3600_000L is 43,200,000 ms, which is twelve hours from now.
        next.setLong(account, System.currentTimeMillis() + 12 * 3600_000L);
        TextView price = freeCoinsPrice();
        // The pattern accepts hours 11 or 12, as in "11:59:59" or "12:00:00", so this checks that
        // a two-digit hour count is shown in full.
        assertTrue(price.getText().toString(), price.getText().toString().matches("1[12]:\\d\\d:\\d\\d"));
    }

    @Test
    public void theFreeCoinsTileStaysFreeWhenARewardComesDuringTheWait() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "again@example.org");
        Object account = ((Map<?, ?>) Members.backend("accounts")).get(prefs().getAccount().getId());
        Field next = account.getClass().getDeclaredField("nextReward");
        next.setAccessible(true);
        next.setLong(account, System.currentTimeMillis() + 12 * 3600_000L);
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class, new Intent().putExtra("fragment", "shop")).setup().get();
        StartApp.settle();
        RecyclerView grid = shop.findViewById(R.id.coin_market_recycler_view);
        // This reward, with amount 5 and remaining 1, is set straight into the adapter while the
        // server still reports a twelve-hour wait.
        AvailableReward free = new AvailableReward();
        free.setAmount(5);
        free.setRemaining(1);
        ((MarketAdapter) grid.getAdapter()).setReward(free);
        grid.getAdapter().notifyDataSetChanged();
        // Idling for three seconds lets any timer on the tile run, so the test can check that the
        // countdown does not replace the free label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView price = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.market_item_price_memecoins_text);
        assertEquals(shop.getString(R.string.free_), price.getText().toString());
    }

    @Test
    public void aCoinPackPaidInAnEarlierVisitIsCreditedWithItsCoinCount() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "paid@example.org");
        float cash = cash();
        // The store's part, which nothing plays here: one purchase of the 500 pack, paid, that the app holds.
        ((Map<String, Integer>) Members.backend("paid")).put("paid-500", 500);
        // The stored purchase names the coins_small_amount product and the paid-500 token, with an
        // empty signature. Opening the shop must then redeem it.
        prefs().setPurchase(new Purchase("{\"skus\":[\"coins_small_amount\"],\"purchaseToken\":\"paid-500\"}", ""));
        Context shop = freeCoinsPrice().getContext();
        // The toast has to name the count of 500, and the balance has to rise by the same 500.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(shop.getString(R.string.You_have_purchased) + " 500 " + shop.getString(R.string.Memecoins_str)));
        assertEquals(cash + 500, cash(), 0);
    }

    @Test
    public void signingInFromTheShopsPromptGoesBackToTheShopSignedIn() throws Exception {
        // firstStart leaves no account signed in, so the shop shows its sign-in prompt.
        firstStart();
        SingleFragmentActivity shop = Robolectric.buildActivity(SingleFragmentActivity.class,
                new Intent().putExtra("fragment", "shop")).setup().get();
        StartApp.settle();
        shop.findViewById(R.id.please_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView link = shop.findViewById(R.id.sign_in_button);
        ((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
        ShadowActivity.IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
        // The login runs on the intent the shop started for a result. That result is then handed
        // back to the shop as RESULT_OK.
        signIn(started.intent, "prompt@example.org");
        shadowOf(shop).receiveResult(started.intent, Activity.RESULT_OK, null);
        StartApp.settle();
        // The shop must still show ShopFragment after the result, with the prompt hidden.
        assertTrue(shop.getSupportFragmentManager().findFragmentById(R.id.single_fragment_content_frame) instanceof ShopFragment);
        assertEquals(View.GONE, shop.findViewById(R.id.please_sign_in).getVisibility());
    }

    @Test
    public void theShopShowsTheCoinsOfTheAccount() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "shop@example.org");
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class,
                new Intent().putExtra("fragment", "shop")).setup().get();
        StartApp.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The balance is shown as an integer, so a server value of 12.0 has to appear as "12".
        assertEquals(String.valueOf((int) cash()), ((TextView) shop.findViewById(R.id.coin_market_balance)).getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.please_sign_in).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.ll_you_need_coins).getVisibility());
    }

    @Test
    public void theShopOpenedForMissingCoinsSaysHowMany() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "need@example.org");
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class,
                new Intent().putExtra("fragment", "shop").putExtra("need", 30)).setup().get();
        StartApp.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.ll_you_need_coins).getVisibility());
        assertTrue(((TextView) shop.findViewById(R.id.tv_need_at_least)).getText().toString().contains("30"));
    }

    @Test
    public void thePremiumScreenShowsTheFeaturesAndSubscribingStaysUnpaid() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "prem@example.org");
        // Never shown: its carousels scroll for ever, and a shown list would keep the looper busy.
        Activity premiums = Robolectric.buildActivity(PremiumsActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At least one feature row must be built even though the activity is never made visible.
        assertTrue(((RecyclerView) premiums.findViewById(R.id.rv_new_features)).getAdapter().getItemCount() > 0);
        premiums.findViewById(R.id.ll_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(prefs().getPurchase());
        // getSubsciptions is spelled that way in the account type. Either null or an empty list
        // counts as no subscription.
        assertTrue(prefs().getAccount().getSubsciptions() == null || prefs().getAccount().getSubsciptions().isEmpty());
    }

    @Test
    public void theOldPremiumScreenOpensWithItsTermsAndSubscribingStaysUnpaid() throws Exception {
        // This screen is built without signing in first.
        Activity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertTrue(((TextView) premium.findViewById(R.id.cancel_sub_desc)).getText().toString().contains(premium.getString(R.string.Privacy_Policy)));
        premium.findViewById(R.id.ll_year).performClick();
        premium.findViewById(R.id.ll_subscribe).performClick();
        assertNull(prefs().getPurchase());
    }

    @Test
    public void closingThePaywallGoesOnToTheExportWithTheMeme() throws Exception {
        Activity paywall = Robolectric.buildActivity(PaywallActivity.class, new Intent()
                .putExtra("image", "/tmp/meme.png").putExtra("words", "top text")
                .putExtra("assets_id", new String[]{"a1"})).setup().get();
        // Opening the paywall alone is enough to set the shown flag in preferences.
        assertTrue(prefs().isPaywallShown());
        paywall.findViewById(R.id.ll_subscribe).performClick();
        assertNull(prefs().getPurchase());
        paywall.findViewById(R.id.iv_close).performClick();
        // Closing must start ExportActivity with the same image and assets extras, and finish the
        // paywall.
        Intent export = shadowOf(paywall).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals("/tmp/meme.png", export.getStringExtra("image"));
        assertEquals("a1", export.getStringArrayExtra("assets_id")[0]);
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void theLimitedOfferCountsDownAndClosesWithoutExportFromABanner() throws Exception {
        Activity offer = Robolectric.buildActivity(LimitedOfferActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After a two-second idle the countdown's minutes field must read 14.
        assertTrue(((TextView) offer.findViewById(R.id.tv_time_left)).getText().toString().startsWith("00:14:"));
        assertTrue(prefs().isLimitedOffer());
        offer.findViewById(R.id.iv_close).performClick();
        // Opened without extras, as from a banner, closing must start nothing.
        assertNull(shadowOf(offer).getNextStartedActivity());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void theWelcomeScreenAndTheLoginPagesOnboarding() throws Exception {
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.make).performClick();
        // The tutorial's make button returns RESULT_OK with draw_tutorial set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(shadowOf(tutorial).getResultIntent().getBooleanExtra("draw_tutorial", false));

        Activity login = Robolectric.buildActivity(SingleFragmentActivity.class, new Intent().putExtra("fragment", "signIn")).setup().get();
        StartApp.settle();
        // The login pages hold three slides, and the tab dots must match that count.
        assertEquals(3, ((ViewPager2) login.findViewById(R.id.viewpager2)).getAdapter().getItemCount());
        assertEquals(3, ((TabLayout) login.findViewById(R.id.tab_dots)).getTabCount());
        assertFalse(login.isFinishing());
    }
}
