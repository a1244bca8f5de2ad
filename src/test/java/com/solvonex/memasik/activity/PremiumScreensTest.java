package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;

import java.time.Duration;

import storage.AppPreferences;

/** The shop, the premium screens and the welcome pages, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest extends AccountTestBase {

    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theShopShowsTheCoinsOfTheAccount() throws Exception {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), "shop@example.org");
        Activity shop = Robolectric.buildActivity(SingleFragmentActivity.class,
                new Intent().putExtra("fragment", "shop")).setup().get();
        StartApp.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        float cash = JsonParser.parseString(me(prefs().getAccount().getToken())).getAsJsonObject().get("account").getAsJsonObject().get("cash").getAsFloat();
        assertEquals(String.valueOf((int) cash), ((TextView) shop.findViewById(R.id.coin_market_balance)).getText().toString());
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
        assertTrue(((RecyclerView) premiums.findViewById(R.id.rv_new_features)).getAdapter().getItemCount() > 0);
        premiums.findViewById(R.id.ll_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(prefs().getPurchase());
        assertTrue(prefs().getAccount().getSubsciptions() == null || prefs().getAccount().getSubsciptions().isEmpty());
    }

    @Test
    public void theOldPremiumScreenOpensWithItsTermsAndSubscribingStaysUnpaid() throws Exception {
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
        assertTrue(prefs().isPaywallShown());
        paywall.findViewById(R.id.ll_subscribe).performClick();
        assertNull(prefs().getPurchase());
        paywall.findViewById(R.id.iv_close).performClick();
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
        assertTrue(((TextView) offer.findViewById(R.id.tv_time_left)).getText().toString().startsWith("00:14:"));
        assertTrue(prefs().isLimitedOffer());
        offer.findViewById(R.id.iv_close).performClick();
        assertNull(shadowOf(offer).getNextStartedActivity());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void theWelcomeScreenAndTheLoginPagesOnboarding() throws Exception {
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.make).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(shadowOf(tutorial).getResultIntent().getBooleanExtra("draw_tutorial", false));

        Activity login = Robolectric.buildActivity(SingleFragmentActivity.class, new Intent().putExtra("fragment", "signIn")).setup().get();
        StartApp.settle();
        assertEquals(3, ((ViewPager2) login.findViewById(R.id.viewpager2)).getAdapter().getItemCount());
        assertEquals(3, ((TabLayout) login.findViewById(R.id.tab_dots)).getTabCount());
        assertFalse(login.isFinishing());
    }
}
