/*
 * Builds the settings screen: a theme switch, wall and app language pickers, nickname editing,
 * links to policy pages and the account removal flow. onCreateView wires the views and preference
 * objects and keeps them in fields for later callbacks. The language and nickname screens start
 * with request codes 34, 44 and 5, and onActivityResult matches those codes, passes a result to
 * the host activity and finishes it. Account removal runs as a chain of dialogs, from
 * showAccountOptions through a confirmation and a reason list to submitAccountRemoval, whose
 * callbacks call back into hideProgress and finishAfterAccountRemoval.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.LanguageActivity;
import com.solvonex.memasik.activity.NicknameActivity;
import com.solvonex.memasik.activity.SettingsActivity;
import com.solvonex.memasik.activity.WebActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import storage.AppPreferences;

public class SettingsFragment extends ImagePickerFragment {

    /**
     * Opens the same "ConfigPrefs" file as configPrefs; only the theme switch writes to it.
     */
    private SharedPreferences nightModePrefs;
    private SharedPreferences configPrefs;
    /**
     * Account and locale store, read while the view is built and reset after account removal.
     */
    private AppPreferences session;

    private SwitchMaterial themeSwitch;
    private EditText serverInput;

    private TextView currentAppLanguageText;
    private TextView nicknameText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // Only a SettingsActivity host gets its toolbar title set; other hosts keep theirs.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.Settings));
        }
        session = new AppPreferences(getActivity());
        if (getActivity() != null) {
            configPrefs = getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        }

        View languageWallButton = view.findViewById(R.id.cl_language_wall);
        TextView currentWallLanguageText = view.findViewById(R.id.tv_current_wall);


        View languageAppButton = view.findViewById(R.id.cl_language_app);
        currentAppLanguageText = view.findViewById(R.id.tv_current_app);
        themeSwitch = view.findViewById(R.id.sw_theme);

        View nicknameRegion = view.findViewById(R.id.cl_nickname);
        nicknameText = view.findViewById(R.id.tv_user_nickname);

        serverInput = view.findViewById(R.id.et_server);
        View privacyButton = view.findViewById(R.id.tv_privacy);
        View rulesButton = view.findViewById(R.id.tv_rules);
        View termsButton = view.findViewById(R.id.tv_terms);
        View deleteMyAccountButton = view.findViewById(R.id.tv_delete_account);

        // check for current theme
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // The switch shows dark only when the current configuration is night; undefined or unknown
        // night flags count as light.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                themeSwitch.setChecked(true);
                break;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                themeSwitch.setChecked(false);
                break;
        }

        nightModePrefs = getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);

        // The checked state is set before this listener is attached, so the initial sync logs no
        // event and rewrites no preference.
        themeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                AnalyticsLogger.logEvent(getActivity(), "change_theme", "mode", "light");
                // Light is stored as 1 and dark as 2, and the matching mode is applied at once
                // through AppCompatDelegate.
                nightModePrefs.edit().putInt("night_mode_int", 1).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AnalyticsLogger.logEvent(getActivity(), "change_theme", "mode", "dark");
                nightModePrefs.edit().putInt("night_mode_int", 2).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        });


        // The nickname row and removal button show only for a signed-in account; a signed-in
        // account without a nickname keeps the row but hides its text.
        if (session.getAccount() != null && session.getAccount().isSignedIn()) {
            nicknameRegion.setVisibility(View.VISIBLE);
            deleteMyAccountButton.setVisibility(View.VISIBLE);
            if (session.getAccount().getNickname() != null) {
                nicknameText.setVisibility(View.VISIBLE);
                nicknameText.setText("@" + session.getAccount().getNickname());
            } else {
                nicknameText.setVisibility(View.GONE);
            }
        } else {
            nicknameRegion.setVisibility(View.GONE);
            deleteMyAccountButton.setVisibility(View.GONE);
        }

        // Shows the post locale's variant in upper case when it has one, otherwise its language
        // code, so a plain German locale shows DE.
        currentWallLanguageText.setText(session.getPostLocale().getDisplayVariant().isEmpty() ? session.getPostLocale().getLanguage().toUpperCase() : session.getPostLocale().getVariant().toUpperCase());
        // The app language label comes from the default locale, so en becomes EN.
        currentAppLanguageText.setText(Locale.getDefault().getLanguage().toUpperCase());

        languageWallButton.setVisibility(View.VISIBLE);
        languageWallButton.setOnClickListener(v -> openLanguageWallPicker());
        languageAppButton.setOnClickListener(v -> openLanguageAppPicker());
        nicknameRegion.setOnClickListener(v -> openNicknameEditor());
        // Policy and terms open in an outside viewer through openUrl, while rules open inside the
        // app through openRules.
        privacyButton.setOnClickListener(view1 -> openUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy%2019.05.21.html?alt=media&token=YOUR_DOWNLOAD_TOKEN"));
        rulesButton.setOnClickListener(view1 -> openRules());
        termsButton.setOnClickListener(view1 -> openUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/PrivacyTerms%2Fterms%2019.05.21.html?alt=media&token=YOUR_DOWNLOAD_TOKEN"));

        // This button starts the choice between deactivating and deleting, not deletion directly.
        deleteMyAccountButton.setOnClickListener(v -> showAccountOptions());

        return view;
    }

    // Lets the user choose between deactivating and deleting the account
    private void showAccountOptions() {
        // Each option pairs a key, which onAccountOptionChosen reads, with its shown label.
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair("deactivate", getString(R.string.deactivate_account)));
        list.add(new Pair("delete", getString(R.string.delete_account)));

        // A chosen item goes on with "deactivate" as the key to match; the cancel result is
        // ignored, so cancelling simply leaves the flow.
        Dialogs.createComboDialog(getActivity(), getString(R.string.choose_option), null, getString(R.string.next), getString(R.string.Cancel_str),
                pair -> onAccountOptionChosen("deactivate", (Pair) pair), ok -> ignoreBoolean((Boolean) ok), list);
    }

    /**
     * A null pick does nothing; the key "deactivate" leads to the deactivation confirmation, and
     * any other key leads to the deletion confirmation with deleting set to true.
     */
    private void onAccountOptionChosen(String deactivateKey, Pair pair) {
        if (pair != null) {
            if (((String) pair.first).equals(deactivateKey)) {
                showConfirmDialog(getString(R.string.sure_deactivate_account), getString(R.string.your_account_deactivate), false);
            } else {
                showConfirmDialog(getString(R.string.sure_delete_account), getString(R.string.your_account_delete), true);
            }
        }
    }

    private static void ignoreBoolean(Boolean ok) {
        // do nothing
    }

    private void showConfirmDialog(String title, String message, boolean deleting) {
        // YES moves on to the reason list and back reopens the option list.
        Dialogs.createComboDialog(getActivity(), title, message,
                getString(R.string.YES_str), getString(R.string.back),
                ok -> askForRemovalReason(deleting, (Pair) ok), back -> showAccountOptions(), null);
    }

    /**
     * Picks the reason prompt by mode and passes the deleting flag on; the dialog result itself is
     * not read.
     */
    private void askForRemovalReason(boolean deleting, Pair result11) {
        if (deleting) {
            showReasonList(getString(R.string.why_delete), deleting);
        } else {
            showReasonList(getString(R.string.why_deactivate), deleting);
        }
    }

    private void showReasonList(String message, boolean deleting) {
        // Keys go to analytics as the pair's first value and labels as its second, so keys stay
        // stable when translations change.
        ArrayList<Pair<String, String>> reason = new ArrayList<>();
        reason.add(new Pair("hate", getString(R.string.too_much_hate)));
        reason.add(new Pair("toxic", getString(R.string.toxic_society)));
        reason.add(new Pair("second_account", getString(R.string.second_account)));
        reason.add(new Pair("break", getString(R.string.just_need_break)));
        reason.add(new Pair("many_ads", getString(R.string.too_many_ads)));
        reason.add(new Pair("busy", getString(R.string.to_busy)));
        reason.add(new Pair("other", getString(R.string.Report_Other)));

        // The chosen reason pair goes to submitAccountRemoval; backing out returns to the first
        // option list rather than to the confirmation.
        Dialogs.createComboDialog(getActivity(), getString(R.string.choose_option), null, getString(R.string.delete), getString(R.string.back),
                reasonText -> submitAccountRemoval(deleting, (Pair) reasonText),
                ok -> onCancelAccountRemoval((Boolean) ok), reason);
    }

    private void onCancelAccountRemoval(Boolean ok) {
        showAccountOptions();
    }

    private void submitAccountRemoval(boolean deleting, Pair reasonText) {
        // Progress shows before the request is sent, and each reply callback hides it.
        showProgress();
        if (deleting) { // delete
            // Both branches send the stored account token; deletion takes separate success and
            // error callbacks, while the deactivation callback handles both outcomes itself.
            if (getRequestManager() != null) {
                getRequestManager().deleteAccount(session.getAccount().getToken(),
                        new DeleteAccountCallback(SettingsFragment.this, reasonText),
                        new DeleteAccountErrorCallback(SettingsFragment.this));
            }
        } else {// deactivate
            if (getRequestManager() != null) {
                getRequestManager().deactivateAccount(session.getAccount().getToken(),
                        new DeactivateAccountCallback(SettingsFragment.this,
                                String.class, reasonText));
            }
        }
    }

    /**
     * Runs from both success dialogs; the attached check covers a user who confirms after the
     * fragment has left its activity.
     */
    final void finishAfterAccountRemoval() {
        if (isAdded()) {
            // The session is cleared first and then marked first-open-done, so the mark is set on
            // the emptied session.
            session.resetAll();
            session.markFirstOpenDone();
            // The host learns of the removal through result code 1122 before it finishes.
            getActivity().setResult(1122);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Wall language result: the chosen Locale is forwarded to the host under code 34 and the
        // host closes; a host that is already finishing is left alone.
        if (requestCode == 34 && resultCode == Activity.RESULT_OK && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setResult(34, new Intent().putExtra("locale", ((Locale) data.getSerializableExtra("locale"))));
            getActivity().finish();
        }
        // App language result: the locale is saved to the session and shown, then the host returns
        // code 44 and closes.
        if (requestCode == 44 && resultCode == Activity.RESULT_OK && getActivity() != null && !getActivity().isFinishing()) {
            session.setAppLocale(((Locale) data.getSerializableExtra("locale")));
            currentAppLanguageText.setText(session.getAppLocale().getLanguage().toUpperCase());
            getActivity().setResult(44);
            getActivity().finish();
        }
        // Nickname result: the new nickname is read from the session and shown before the host
        // returns code 5.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && getActivity() != null && !getActivity().isFinishing()) {
            nicknameText.setText("@" + session.getAccount().getNickname());
            getActivity().setResult(5);
            getActivity().finish();
        }
    }

    private void openLanguageWallPicker() {
        if (getActivity() != null) {
            firebaseAnalytics.logEvent("select_language_wall", new Bundle());
            // Passes the current post locale to the picker; its reply arrives in onActivityResult
            // under code 34.
            startActivityForResult(new Intent(getActivity(), LanguageActivity.class)
                    .putExtra("current_language", session.getPostLocale()), 34);
        }
    }

    private void openLanguageAppPicker() {
        if (getActivity() != null) {
            firebaseAnalytics.logEvent("select_language_app", new Bundle());
            // The app_language flag and the app locale set this picker apart from the wall one;
            // its reply arrives under code 44.
            startActivityForResult(new Intent(getActivity(), LanguageActivity.class)
                            .putExtra("app_language", true)
                            .putExtra("current_language", session.getAppLocale()),
                    44);
        }
    }

    private void openNicknameEditor() {
        // checkSignedIn gates access; without a nickname nothing happens, and an account that
        // already has an old nickname gets a message instead of the editor.
        if (getActivity() != null && getBaseActivity().checkSignedIn(session, 333, false)) {
            if (session.getAccount().getNickname() != null) {
                if (session.getAccount().getOldNickname() == null) {
                    startActivityForResult(new Intent(getActivity(), NicknameActivity.class), 5);
                } else {
                    // setCancelable(true) lets this message close by back or by an outside tap as
                    // well as by its button.
                    Dialogs.showMessageDialog(getActivity(), getResources().getString(R.string.You_already_changed_nickname),
                            ok -> ignoreBooleanResult((Boolean) ok), false).setCancelable(true);
                }
            }
        }
    }

    private static void ignoreBooleanResult(Boolean ok) {
        // Do nothing
    }

    private void openRules() {
        if (getActivity() != null) {
            AnalyticsLogger.logFragmentEvent(this, "rules_click");
            // The rules page name is the default locale's language code, so en loads en.html under
            // the rules path.
            startActivity(new Intent(getActivity(), WebActivity.class)
                    .putExtra("header_text", getString(R.string.Rules))
                    .putExtra("url", "https://app.example/rules/" + Locale.getDefault().getLanguage() + ".html"));
        }
    }

    private void openUrl(String url) {
        // ACTION_VIEW leaves the choice of app to the system; when no app can open it, the
        // exception is caught and a toast is shown instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

}
