/*
 * Form for sending memecoins to another user by nickname, with an amount and a purpose. Each edit
 * of the amount parses it again, shows a 5% commission and a total, and warns when the amount is
 * below 20. The send button repeats the checks in order (amount, nickname, purpose), then sends
 * the request with the account token, and SendCoinsResponseListener handles the reply using the
 * same views.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.AccountResponse;

import storage.AppPreferences;
import app.api.mapper.TextWatcherAdapter;

public class SendCoinsActivity extends BaseMediaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_coins);
        AppPreferences prefs = new AppPreferences(this);
        TextView nicknameView = findViewById(R.id.send_coins_nickname);
        EditText coinsView = findViewById(R.id.send_coins_amount);
        TextView commissionView = findViewById(R.id.send_coins_commission);
        TextView totalView = findViewById(R.id.send_coins_total);
        TextView errorView = findViewById(R.id.send_coins_error);
        View sendButton = findViewById(R.id.send_coins_send);
        TextView balanceView = findViewById(R.id.send_coins_balance);
        TextView purposeView = findViewById(R.id.send_coins_purpose);
        findViewById(R.id.send_coins_back).setOnClickListener(v -> {
            onBackPressed();
        });
        // The balance comes from stored prefs; the response listener refreshes it after a
        // successful send.
        balanceView.setText(prefs.getCashText());
        setupProgress();
        coinsView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty input counts as 0, and so does any text parseAmount cannot parse; both
                // show the minimum-amount message.
                int amount = coinsView.getText().toString().isEmpty() ? 0 :
                        parseAmount(coinsView.getText().toString());
                updateTotals(amount);
                if (amount < 20) {
                    errorView.setText(getString(R.string.Minimum_coins_amount));
                } else {
                    errorView.setText("");
                }
            }

            // Shows the 5% commission and the total including it
            private void updateTotals(int amount) {
                // Uses double arithmetic, so an amount of 100 shows a commission of 5.0 and a
                // total of 105.0; the total is only displayed, and the request sends the plain
                // amount.
                commissionView.setText(getString(R.string.Commission_str) + " " + (0.05 * amount));
                totalView.setText(getString(R.string.Total_str) + " " + (amount * 1.05));
            }
        });
        sendButton.setOnClickListener(v -> {
            trySendCoins(coinsView, errorView, nicknameView, purposeView, prefs, balanceView, v);
        });
    }

    /**
     * Returns 0 for non-numeric text or text outside the int range, so callers treat it like an
     * amount below the minimum.
     */
    private static int parseAmount(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void trySendCoins(EditText coinsView, TextView errorView, TextView nicknameView,
                              TextView purposeView, AppPreferences prefs, TextView balanceView, View v) {
        // A true result from restrictDoubleTap ignores the tap.
        if (!restrictDoubleTap()) {
            if (coinsView.getText().toString().isEmpty()) {
                errorView.setText(getString(R.string.Minimum_coins_amount));
            } else if (parseAmount(coinsView.getText().toString()) < 20) {
                errorView.setText(getString(R.string.Minimum_coins_amount));
            } else if (nicknameView.getText().toString().isEmpty()) {
                errorView.setText(getString(R.string.Nickname_is_empty));
            } else if (purposeView.getText().toString().isEmpty()) {
                errorView.setText(getString(R.string.Purpose_shouldnt_be_empty));
            } else {
                showProgress(2);
                // The Integer.parseInt below cannot throw, because text that fails to parse gave 0
                // and was rejected by the minimum check above.
                getRequestManager()
                        .sendMemecoins(
                                prefs.getAccount().getToken(),
                                nicknameView.getText().toString(),
                                Integer.parseInt(coinsView.getText().toString()),
                                purposeView.getText().toString(),
                                new SendCoinsResponseListener(
                                        this,
                                        AccountResponse.class,
                                        coinsView,
                                        prefs,
                                        nicknameView,
                                        purposeView,
                                        balanceView,
                                        errorView));
            }
        }
    }
}
