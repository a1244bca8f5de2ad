/*
 * Ends the progress indicator when the account deletion request fails, without showing any message
 * for the error.
 */
package com.solvonex.memasik.fragment;

import com.android.volley.VolleyError;
import com.solvonex.memasik.api.LogErrorListener;

class DeleteAccountErrorCallback extends LogErrorListener {
    final SettingsFragment fragment;

    DeleteAccountErrorCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onResponse(VolleyError error) {
        fragment.hideProgress();
    }
}
