/*
 * Handles the server's answer to a sticker pack purchase for StickersActivity, working directly on
 * that activity's package-private fields. It logs an analytics event, parses the JSON into a
 * PurchaseItemResponse and stores the returned balance. On a purchase it records the pack as
 * bought, starts adding it to favorites and swaps the price label for the add/remove button;
 * otherwise it shows an error toast.
 */
package com.solvonex.memasik.activity;

import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.PurchaseItemResponse;

import app.api.mapper.AnalyticsLogger;

class PurchaseResponseListener extends LogResponseListener {
    final StickersActivity stickersActivity;

    @Override
    public void response(String result) {
        AnalyticsLogger.logSimpleEvent(stickersActivity, "buy_stickerpack");
        PurchaseItemResponse response = (new Gson()).fromJson(result, PurchaseItemResponse.class);
        // The balance is saved before the purchased check, so the stored cash follows the server
        // even when the purchase did not go through.
        stickersActivity.accountStore.setCash(response.getCash());
        if (response.isPurchased()) {
            AccountResponse accountResponse = stickersActivity.accountStore.getAccount();
            // Saving the id in boughtPacks is what makes bindPackDetails show the button instead
            // of the price for this premium pack later.
            accountResponse.getBoughtPacks().add(stickersActivity.pack.getId());
            stickersActivity.accountStore.setAccount(accountResponse);
            // addFavorite is asynchronous, so the stored favorites do not yet hold this pack when
            // updateAddRemoveButton runs below; its answer sets isPackAdded and the Remove look.
            stickersActivity.addFavorite(stickersActivity.pack.getId());
            stickersActivity.isPackAdded = !stickersActivity.isPackAdded;
            stickersActivity.addRemoveButton.setVisibility(View.VISIBLE);
            stickersActivity.priceView.setVisibility(View.GONE);
            stickersActivity.addRemoveButton.setOnClickListener(stickersActivity.addRemoveClickListener);
            stickersActivity.addRemoveButton.setBackground(ContextCompat.getDrawable(stickersActivity,
                    R.drawable.btn_rounded_bright_yellow_stroke_40));
            stickersActivity.addRemoveButton.setTextColor(stickersActivity.getResources().getColor(R.color.sticker_remove_text));
            stickersActivity.updateAddRemoveButton();
        } else {
            Toast.makeText(stickersActivity, stickersActivity.getString(R.string.Problem_uccurred), Toast.LENGTH_LONG).show();
        }
        // Reached on both branches, ending the progress that buyPack started.
        stickersActivity.hideProgress();
    }

    PurchaseResponseListener(StickersActivity stickersActivity) {
        this.stickersActivity = stickersActivity;
    }
}
