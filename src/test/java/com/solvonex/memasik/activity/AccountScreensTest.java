/*
 * Drives the account screens as Robolectric activities against the local server. Each test signs
 * in through AccountTestBase, clicks views and dialogs as a user would, and settles the request
 * queue after each step that reaches the server. Results are read from AppPreferences, from
 * activity result codes and started intents, and from the server's own record through me(token).
 * Robolectric only records the screens that one screen starts, so each test builds the next
 * activity from the recorded intent and hands results back with receiveResult.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.NavigationAdapter;
import com.solvonex.memasik.fragment.HostFragment;
import com.solvonex.memasik.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import storage.AppPreferences;

/** The account jobs as the app starts them: nickname, settings (language, theme, rules, delete), tabs and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AccountTestBase {

    /**
     * A new wrapper over the application's preferences, used to read what the screens stored.
     */
    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Signs in through SignInActivity with the given address, then marks the first open as done,
     * so the screens each test builds afterwards see it as already past.
     */
    private static void signIn(String email) throws InterruptedException {
        signIn(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class), email);
        prefs().markFirstOpenDone();
    }

    @Test
    public void choosingANicknameReachesTheServer() throws Exception {
        signIn("nick@example.org");
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.nickname_input)).setText("memelord");
        // Lets any request that the typed text started be answered before done is pressed.
        StartApp.settle();
        nickname.findViewById(R.id.nickname_done).performClick();
        StartApp.settle();
        // RESULT_OK shows the screen accepted the name. The server's record is checked too, since
        // the result code alone doesn't prove the update arrived.
        assertEquals(Activity.RESULT_OK, shadowOf(nickname).getResultCode());
        assertTrue(me(prefs().getAccount().getToken()).contains("\"nickname\":\"memelord\""));
    }

    @Test
    public void aNicknameStartingWithADigitIsRefusedWithoutAsking() throws Exception {
        signIn("digit@example.org");
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.nickname_input)).setText("1meme");
        StartApp.settle();
        nickname.findViewById(R.id.nickname_done).performClick();
        StartApp.settle();
        // The digit rule is shown in the message view and the screen stays open.
        assertEquals(nickname.getString(R.string.Shouldnt_start_from_a_number), ((TextView) nickname.findViewById(R.id.nickname_message)).getText().toString());
        assertTrue(!nickname.isFinishing());
    }

    @Test
    public void theAnswerForAnEditedAwayNicknameLeavesDoneOff() throws Exception {
        signIn("edited@example.org");
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.nickname_input)).setText("memequeen");
        ((EditText) nickname.findViewById(R.id.nickname_input)).setText("mem");
        // Both texts are set before settling, so the answer for the longer name comes in while the
        // field already holds the three-letter one. Done must then show the length message instead
        // of going ahead with the stale answer.
        StartApp.settle();
        nickname.findViewById(R.id.nickname_done).performClick();
        StartApp.settle();
        assertEquals(nickname.getString(R.string.Must_be_at_least), ((TextView) nickname.findViewById(R.id.nickname_message)).getText().toString());
        assertTrue(!nickname.isFinishing());
    }

    @Test
    public void aSecondNicknameChangeIsRefusedByTheServer() throws Exception {
        signIn("twice@example.org");
        NicknameActivity nickname = null;
        // Each name gets a new screen. The server keeps the second name and refuses the third, so
        // the refusal must be the latest toast and the stored nickname must still be secondname.
        for (String name : new String[]{"firstname", "secondname", "thirdname"}) {
            nickname = Robolectric.buildActivity(NicknameActivity.class).setup().get();
            ((EditText) nickname.findViewById(R.id.nickname_input)).setText(name);
            StartApp.settle();
            nickname.findViewById(R.id.nickname_done).performClick();
            StartApp.settle();
        }
        assertEquals(nickname.getString(R.string.already_changed_nickname), ShadowToast.getTextOfLatestToast());
        assertTrue(me(prefs().getAccount().getToken()).contains("\"nickname\":\"secondname\""));
    }

    @Test
    public void theNicknameRowOfASignedInAccountWithoutOneAsksForItFirst() throws Exception {
        signIn("nonick@example.org");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.cl_nickname).performClick();
        // The nickname row first shows a dialog, and only its OK button starts NicknameActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(NicknameActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void theAppLanguageChosenInSettingsIsStoredAndTheRestartedScreensShowIt() throws Exception {
        // The fr-rFR qualifier makes the device French, so picking the first row, English, is a
        // real change.
        signIn("lang@example.org");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.cl_language_app).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, picker.intent).setup().get();
        StartApp.settle();
        RecyclerView list = language.findViewById(R.id.select_language_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // English, on a French device
        Locale chosen = (Locale) shadowOf(language).getResultIntent().getSerializableExtra("locale");
        // The picker's result is passed back to settings by hand, because Robolectric doesn't
        // deliver results between activities built separately.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(language).getResultIntent());
        assertEquals(chosen, prefs().getAppLocale());
        // The result code settings sets for its caller once the locale is chosen.
        assertEquals(44, shadowOf(settings).getResultCode());
        NewNavigationActivity restarted = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        // A fresh navigation screen must come up in the stored locale rather than the device's
        // French.
        assertEquals(chosen, restarted.getResources().getConfiguration().getLocales().get(0));
        // Reopened in English, the picker still offers the device's French to go back to.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.cl_language_app).performClick();
        language = Robolectric.buildActivity(LanguageActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        StartApp.settle();
        list = language.findViewById(R.id.select_language_recycler_view);
        // Two rows only: English first, then the device's French, which is named in English
        // because the app now runs in English.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("French", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    @Test
    public void theDarkThemeStoredBySettingsIsRestoredDarkAtTheNextStart() throws Exception {
        // Dark as the settings screen stores it, then a new start of the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit().putInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_YES).apply();
        // Calling onCreate again replays the app start, which applies the stored night mode.
        // TestMemasikApplication clears the screens of earlier tests first, so the mode change
        // recreates none of them.
        RuntimeEnvironment.getApplication().onCreate();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first child of the content frame is the layout's root, and its background colour
        // shows which theme's resources were used.
        View screen = ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) screen.getBackground()).getColor());
    }

    @Test
    public void theWallLanguageChosenInTheDrawersSettingsIsStoredAndTheTabsRestart() throws Exception {
        signIn("wall@example.org");
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        nav.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult opened;
        // The drawer's click may record other starts before the one for settings, so recorded
        // starts are taken in order until one names SettingsActivity.
        do opened = shadowOf(nav).getNextStartedActivityForResult();
        while (opened.intent.getComponent() == null || !SettingsActivity.class.getName().equals(opened.intent.getComponent().getClassName()));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.cl_language_wall).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, picker.intent).setup().get();
        StartApp.settle();
        ((RecyclerView) language.findViewById(R.id.select_language_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Locale chosen = (Locale) shadowOf(language).getResultIntent().getSerializableExtra("locale");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(language).getResultIntent());
        // Chains the results: the picker's result goes to settings, then settings' code and intent
        // go to the navigation screen, which must finish so its tabs restart in the chosen
        // language.
        shadowOf(nav).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(chosen, prefs().getPostLocale());
        assertTrue(nav.isFinishing());
    }

    @Test
    public void theRulesOpenInTheWebScreen() throws Exception {
        signIn("rules@example.org");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_rules).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(web.getString(R.string.Rules), ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        // The web view must have been sent to the rules page address, not merely opened with the
        // title.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.web_activity_web_view)).getLastLoadedUrl().startsWith("https://app.example/rules/"));
    }

    @Test
    public void deletingTheAccountInSettingsReachesTheServerAndLogsOut() throws Exception {
        signIn("gone@example.org");
        // The token is read before the delete, so the server record can be looked up after the app
        // has logged out.
        String token = prefs().getAccount().getToken();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_delete_account).performClick();
        // The dialogs must be answered in the order the screen shows them: a choice at index 1, a
        // confirmation, a choice at index 0, and then, once the server has answered, a final OK.
        // Each step reads the latest dialog, so a changed order would click the wrong one.
        choose(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        choose(0);
        StartApp.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // The code settings returns to its caller after the account is deleted and the last dialog
        // is closed.
        assertEquals(1122, shadowOf(settings).getResultCode());
        // The server must report the account behind the old token as deleted.
        assertTrue(me(token).contains("\"is_deleted\":true"));
    }

    /** Picks a choice of the dialog showing and confirms it. */
    private static void choose(int index) {
        // Reads the most recent dialog, so the caller has to pick while the wanted dialog is on
        // top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.radio_group)).getChildAt(index).performClick();
        // Confirms the choice with the same dialog's OK button.
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void theBottomBarSwitchesTabs() throws Exception {
        signIn("tabs@example.org");
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        ViewPager pager = nav.findViewById(R.id.navigation_view_pager);
        nav.findViewById(R.id.navigation_market_layout).performClick();
        // The market button selects pager page 2; below, profile selects 3 and wall selects 0.
        assertEquals(2, pager.getCurrentItem());
        nav.findViewById(R.id.navigation_profile_layout).performClick();
        assertEquals(3, pager.getCurrentItem());
        nav.findViewById(R.id.navigation_wall_layout).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void cancellingTheDrawersLogoutKeepsTheUserSignedIn() throws Exception {
        signIn("stay@example.org");
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        nav.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_cancel).performClick();
        // Cancel must leave the stored account with its firebase uid and the navigation screen
        // open.
        assertTrue(prefs().getAccount().getFirebase_uid() != null && !nav.isFinishing());
    }

    @Test
    public void loggingOutFromTheDrawerReturnsToTheLoginPage() throws Exception {
        // As on a phone: the first start makes the guest account in the editor, then the user signs in.
        firstStart();
        // The guest account from the first start is what a later logout falls back to.
        signIn("bye@example.org");
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        nav.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // Logout records a new start of the navigation screen and finishes this one, and the
        // recorded intent is used to build the restarted screen.
        Intent restart = shadowOf(nav).getNextStartedActivity();
        assertTrue(nav.isFinishing());
        NewNavigationActivity again = Robolectric.buildActivity(NewNavigationActivity.class, restart).setup().get();
        StartApp.settle();
        // After logout the stored account has no firebase uid, so the app is signed out.
        assertEquals(null, prefs().getAccount().getFirebase_uid());
        again.findViewById(R.id.navigation_profile_layout).performClick();
        ViewPager pager = again.findViewById(R.id.navigation_view_pager);
        // The current pager item is the profile tab's HostFragment, and for a signed-out user it
        // must host LoginFragment.
        HostFragment tab = (HostFragment) ((NavigationAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.hosted_fragment) instanceof LoginFragment);
    }
}
