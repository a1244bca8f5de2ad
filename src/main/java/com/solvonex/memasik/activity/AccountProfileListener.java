/*
 * Handles the server reply to a nickname lookup. The response arrives as an Object and is cast to
 * AccountResponse. NewNavigationActivity then opens ProfileFragmentActivity with it as the account
 * extra.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;

class AccountProfileListener extends LogListener {
    private final NewNavigationActivity activity;

    @Override
    public void response(Object response) {
        // Any response type other than AccountResponse would throw ClassCastException here.
        response((AccountResponse) response);
    }

    public void response(final AccountResponse response) {
        activity.startActivity(new Intent(activity, ProfileFragmentActivity.class)
                .putExtra("account", response));
    }

    @Override
    public void error(VolleyError error, final String errorString) {

    }

    AccountProfileListener(final NewNavigationActivity activity, final Class clazz) {
        super(clazz);
        this.activity = activity;
    }
}
