/*
 * Handles a failed sticker pack purchase request for StickersActivity by showing a long error
 * toast and then hiding the activity's progress indicator, so the screen is usable again.
 */
package com.solvonex.memasik.activity;

import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogErrorListener;

class PurchaseErrorListener extends LogErrorListener {
    final StickersActivity stickersActivity;

    @Override
    protected void onResponse(VolleyError error) {
        Toast.makeText(stickersActivity, stickersActivity.getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
        stickersActivity.hideProgress();
    }

    PurchaseErrorListener(StickersActivity stickersActivity) {
        this.stickersActivity = stickersActivity;
    }
}
