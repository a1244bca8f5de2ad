/*
 * Handles the server reply to a memecoins transfer for SendCoinsActivity, reading and updating the
 * form views it was given. Known error codes become messages in the error view, and any other code
 * falls back to the activity's no-internet handling. A success logs an analytics event from the
 * still-filled fields, stores the returned account, refreshes the balance, clears the form and
 * sets the activity result to OK.
 */
package com.solvonex.memasik.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;

import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;

class SendCoinsResponseListener extends LogListener<AccountResponse> {

    final SendCoinsActivity activity;
    final EditText coinsView;
    final AppPreferences prefs;
    final TextView nicknameView;
    final TextView purposeView;
    final TextView balanceView;
    final TextView errorView;

    @Override
    public void error(VolleyError volleyError, String code) {
        activity.hideProgress();
        // Progress is hidden before the switch, so every branch, including the default, ends
        // without it.
        switch (code) {
            case "not_enough_coins":
                errorView.setText(activity.getString(R.string.not_enough_memecoins));
                break;
            case "low_level":
                errorView.setText(activity.getString(R.string.You_should_be_at_least_level));
                break;
            case "nickname_not_found":
                errorView.setText(activity.getString(R.string.nickname_not_found));
                break;
            default:
                activity.noInternet();
        }
    }

    @Override
    public void response(AccountResponse response) {
        // Logging reads the fields and the previous account's nickname before setAccount and the
        // clearing below, so it records what was actually sent.
        AnalyticsLogger.logEventWithParams(activity, "send_coins", "amount",
                coinsView.getText().toString(), "sender_nickname", prefs.getAccount().getNickname(),
                "recipient_nickname", nicknameView.getText().toString(),
                "purpose", purposeView.getText().toString());
        prefs.setAccount(response);
        balanceView.setText(prefs.getCashText());
        activity.hideProgress();
        // The toast is built before the fields are cleared, so it shows the sent amount and the
        // recipient.
        Toast.makeText(activity.getApplicationContext(), coinsView.getText().toString() + " " +
                activity.getString(R.string.Memecoins_sent_to) + " " + nicknameView.getText().toString(), Toast.LENGTH_LONG).show();
        nicknameView.setText("");
        coinsView.setText("");
        purposeView.setText("");
        errorView.setText("");
        // Sets the result to OK without finishing, so the user can send again, and the caller gets
        // RESULT_OK when the screen closes.
        activity.setResult(Activity.RESULT_OK);
    }

    SendCoinsResponseListener(SendCoinsActivity activity, Class<AccountResponse> type,
                              EditText coinsView, AppPreferences prefs, TextView nicknameView, TextView purposeView,
                              TextView balanceView, TextView errorView) {
        super(type);
        this.activity = activity;
        this.coinsView = coinsView;
        this.prefs = prefs;
        this.nicknameView = nicknameView;
        this.purposeView = purposeView;
        this.balanceView = balanceView;
        this.errorView = errorView;
    }
}
