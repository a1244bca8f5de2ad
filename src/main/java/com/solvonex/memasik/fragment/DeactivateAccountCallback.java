/*
 * Handles the server's reply to an account deactivation request made from SettingsFragment, which
 * it holds along with the chosen reason pair. Both paths hide the fragment's progress first. On
 * success it logs the reason and shows a confirmation dialog whose OK closes the screen through
 * finishAfterAccountRemoval. On failure it shows a toast only for the rate-limit error.
 */
package com.solvonex.memasik.fragment;

import android.util.Pair;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;

class DeactivateAccountCallback extends LogListener<String> {
    final SettingsFragment fragment;
    /**
     * Holds the reason key in first and the shown reason text in second; both are cast to String
     * when logging.
     */
    final Pair pair;

    DeactivateAccountCallback(SettingsFragment fragment, Class<String> cls, Pair pair) {
        super(cls);
        this.fragment = fragment;
        this.pair = pair;
    }

    @Override
    public void error(VolleyError error, String msg) {
        fragment.hideProgress();
        // The toast appears only for that exact error key and only while the fragment is attached;
        // any other error just ends the progress.
        if (msg != null && msg.equals("disabling_frequency_limit") && fragment.isAdded()) {
            Toast.makeText(fragment.getActivity(), R.string.Too_much_attempts, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void response(String r) {
        fragment.hideProgress();
        if (!fragment.isAdded()) {
            return;
        }
        AnalyticsLogger.logEvent(fragment.getActivity(), "deactivate_account", "reason", (String) pair.first, "text", (String) pair.second);
        Dialogs.showMessageDialogWithTitle(fragment.getActivity(), fragment.getResources().getString(R.string.account_deactivated), fragment.getString(R.string.OK),
                ok -> finishAfterDeactivation((Boolean) ok), null, Dialogs.IconPosition.TOP, R.drawable.ic_red_trash);
    }

    private void finishAfterDeactivation(Boolean okAfterDeactivation) {
        fragment.finishAfterAccountRemoval();
    }
}
