/*
 * Handles a successful account deletion reply for SettingsFragment. It hides progress and, if the
 * fragment is still attached, logs the removal reason and shows a dialog whose OK ends the screen
 * through finishAfterAccountRemoval. Failures go to DeleteAccountErrorCallback instead.
 */
package com.solvonex.memasik.fragment;

import android.util.Pair;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogResponseListener;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;

class DeleteAccountCallback extends LogResponseListener {
    final SettingsFragment fragment;
    final Pair pair;

    DeleteAccountCallback(SettingsFragment fragment, Pair pair) {
        this.fragment = fragment;
        this.pair = pair;
    }

    @Override
    public void response(String r) {
        fragment.hideProgress();
        // Skipping this when detached keeps logging and the dialog from using an activity the
        // fragment no longer has.
        if (fragment.isAdded()) {
            AnalyticsLogger.logEvent(fragment.getActivity(), "delete_account", "reason", (String) pair.first, "text", (String) pair.second);
            Dialogs.showMessageDialogWithTitle(fragment.getActivity(), fragment.getResources().getString(R.string.account_deleted), fragment.getString(R.string.OK),
                    ok -> finishAfterDeletion((Boolean) ok), null, Dialogs.IconPosition.TOP, R.drawable.ic_eye);
        }
    }

    private void finishAfterDeletion(Boolean okAfterDelete) {
        fragment.finishAfterAccountRemoval();
    }
}
