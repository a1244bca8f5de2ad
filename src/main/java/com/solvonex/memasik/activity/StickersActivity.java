/*
 * Shows one sticker pack and lets the user buy it, add it to or remove it from favorites, or copy
 * a link to it. onCreate wires the views and a three-column grid, then either binds a Pack passed
 * in the intent or fetches it by id. bindPackDetails fills the name, price and sticker list and
 * chooses between the price label and the add/remove button. The pack, the isPackAdded flag and
 * the AppPreferences store are shared with PurchaseResponseListener and PurchaseErrorListener,
 * which update this screen after a purchase request. Each favorites change goes to the server, and
 * its answer is saved back into the stored account and favorites.
 */
package com.solvonex.memasik.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.StickersShopAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.request.Ids;
import com.solvonex.memasik.api.response.AccountResponseWrapper;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.api.response.Sticker;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.MemeUtils;
import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;

public class StickersActivity extends BaseActivity {
    RecyclerView stickersRecycler;
    TextView packNameView;
    TextView addRemoveButton;
    TextView priceView;
    View copyButton;
    /**
     * Whether the pack is in favorites; updateAddRemoveButton recomputes it from stored favorites,
     * and each add/remove click flips it.
     */
    boolean isPackAdded;

    AppPreferences accountStore;
    private StickersShopAdapter stickersAdapter;
    GridLayoutManager layoutManager;
    /**
     * Set from the intent or replaced by the server's copy in loadStickers; the methods below read
     * its id without a null check, so it must be set before they run.
     */
    Pack pack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        AnalyticsLogger.logSimpleEvent(this, "stickerpack_details_view");
        setupProgress((RelativeLayout) findViewById(R.id.sticker_pack_root));
        packNameView = (TextView) findViewById(R.id.stickers_activity_pack_name);
        addRemoveButton = (TextView) findViewById(R.id.stickers_add_remove_pack);
        stickersRecycler = (RecyclerView) findViewById(R.id.stickers_activity_recycler);
        View backButton = findViewById(R.id.sticker_activity_back);
        priceView = (TextView) findViewById(R.id.stickers_price_text);
        copyButton = findViewById(R.id.sticker_copy);
        TextView balance = (TextView) findViewById(R.id.stickers_activity_balance);
        accountStore = new AppPreferences(this);
        backButton.setOnClickListener((v) -> onBackPressed());
        balance.setText(accountStore.getCashText());
        layoutManager = new GridLayoutManager(this, 3);
        stickersRecycler.setLayoutManager(layoutManager);
        // View types 0 and 2 fill the whole three-column row; every other type takes one cell, so
        // stickers sit three to a row between full-width rows.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (stickersAdapter.getItemViewType(position)) {
                    case 0:
                    case 2:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        // A Pack extra is bound at once and then still refreshed from the server; with only an id
        // the screen stays empty until loadStickers answers; with neither, the id reads as -1 and
        // the activity closes.
        pack = (Pack) getIntent().getSerializableExtra("pack");
        int packId = getIntent().getIntExtra("pack_id", -1);
        if (pack != null)  {
            bindPackDetails();
            loadStickers(pack.getId());
        } else if (packId != -1) {
            loadStickers(packId);
        } else {
            finish();
        }

    }

    private void loadStickers(int packId) {
        getRequestManager().getStickers(accountStore.getAccount().getToken(), packId,
                new LogResponseListener() {
                    @Override
                    public void response(String data) {
                        hideProgress();
                        // The server's copy replaces any pack from the intent; Gson yields null
                        // for empty input, and in that case the screen closes.
                        pack = (new Gson()).fromJson(data, Pack.class);
                        if (pack == null) {
                            finish();
                            return;
                        }
                        bindPackDetails();
                    }
                },
                new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        hideProgress();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_load_memes), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void bindPackDetails() {
        priceView.setText(pack.getDisplayPrice());
        packNameView.setText(pack.getName());
        // A new adapter is built on every bind, so the second bind that follows a server reload
        // rebuilds the whole list.
        stickersRecycler.setAdapter(stickersAdapter = new StickersShopAdapter(this, pack, true));
        updateAddRemoveButton();
        // Only premium packs switch between price and button; for other packs this block leaves
        // both views' visibility untouched.
        if (pack.getType() != null && pack.getType().equals("premium")) {
            // A bought premium pack shows the add/remove button; an unbought one shows the price,
            // and tapping the price opens the buy confirmation.
            if (accountStore.getAccount().getBoughtPacks().contains(pack.getId())) {
                addRemoveButton.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.GONE);
                addRemoveButton.setOnClickListener(addRemoveClickListener);
            } else {
                addRemoveButton.setVisibility(View.GONE);
                priceView.setVisibility(View.VISIBLE);
                priceView.setOnClickListener(this::showBuyConfirmation);
            }
        }
        copyButton.setOnClickListener(this::copyPackLink);
    }

    final void updateAddRemoveButton() {
        // Starts from false and scans every stored favorite for a matching id, so missing
        // favorites count as not added.
        isPackAdded = false;
        if (accountStore.getFavorites() != null) {
            for (Pack pack : accountStore.getFavorites().getPacks()) {
                if (pack.getId() == StickersActivity.this.pack.getId()) {
                    isPackAdded = true;
                }
            }
        }
        if (isPackAdded) {
            addRemoveButton.setText(getResources().getString(R.string.Remove));
            addRemoveButton.setBackground(ContextCompat.getDrawable(StickersActivity.this,
                    R.drawable.btn_sticker_rounded_light_gray_stroke_40));
            addRemoveButton.setTextColor(getResources().getColor(R.color.sticker_remove_text));
        } else {
            addRemoveButton.setText(getResources().getString(R.string.Download_str));
            addRemoveButton.setBackground(ContextCompat.getDrawable(StickersActivity.this,
                    R.drawable.btn_rounded_bright_yellow_40));
            addRemoveButton.setTextColor(getResources().getColor(R.color.button_text));
        }
        // Set on every call, so the button is clickable after any bind, including for non-premium
        // packs.
        StickersActivity.this.addRemoveButton.setOnClickListener(addRemoveClickListener);
    }

    View.OnClickListener addRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag flips as soon as the request is sent, not when it answers; both error
            // handlers call updateAddRemoveButton to reset it from stored favorites.
            if (!isPackAdded) {
                addFavorite(pack.getId());
            } else {
                removeFavorite(pack.getId());
            }
            isPackAdded = !isPackAdded;
        }
    };

    private void copyPackLink(View view) {
        // Copies a share link ending in the pack id as plain text, labelled with the app name,
        // then confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(getResources().getString(R.string.app_name),
                "https://app.example/stickerpack/" + pack.getId());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
    }

    /**
     * No-op passed as the dialog's second callback, so that choice leaves the screen as it was.
     */
    private static void ignoreResult(Boolean b) {
    }

    private void buyPack(Boolean aBoolean) {
        // The balance is checked locally first: with cash 100 and price 150 only the toast shows
        // and no request is sent; with cash 150 the purchase goes ahead.
        if(accountStore.getCash() >= pack.getPrice()) {
            showProgress(1);
            getRequestManager().buyStickerPack(accountStore.getAccount().getToken(), pack.getId(),
                    new PurchaseResponseListener(StickersActivity.this),
                    new PurchaseErrorListener(StickersActivity.this));
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show();
        }
    }

    private void showBuyConfirmation(View v) {
        // Builds the question from the display price and currency name; the first callback runs
        // buyPack and the second does nothing.
        Dialogs.showYesDialog(this, getString(R.string.Do_you_want_to_buy_stickerpack_for) +
                " " + pack.getDisplayPrice() + " " + getString(R.string.Memecoins_str) + " ?",
                result -> buyPack((Boolean) result), result -> ignoreResult((Boolean) result));
    }


    final void addFavorite(int packId) {
        showProgress(1);
        getRequestManager().addFavorites(accountStore.getAccount().getToken(), new Ids(packId), new LogResponseListener() {
            @Override
            public void response(String s) {
                AnalyticsLogger.logSimpleEvent(StickersActivity.this, "add_to_favorites");
                // The same JSON body is parsed twice, once as an account wrapper and once as a
                // favorites list, and both are stored, so a later updateAddRemoveButton sees this
                // pack as added.
                accountStore.setAccount((new Gson()).fromJson(s, AccountResponseWrapper.class).getAccount());
                PacksResponse byId = (new Gson()).fromJson(s, PacksResponse.class);
                accountStore.setFavorites(byId);
                isPackAdded = true;
                addRemoveButton.setText(getResources().getString(R.string.Remove));
                addRemoveButton.setBackground(ContextCompat.getDrawable(StickersActivity.this,
                        R.drawable.btn_sticker_rounded_light_gray_stroke_40));
                addRemoveButton.setTextColor(getResources().getColor(R.color.full_gray));
                hideProgress();
                // Preloads each sticker image of the newly added pack, skipping every remaining
                // load once the activity is finishing.
                Pack pack = byId.getById(packId);
                if (pack != null) {
                    for (Sticker sticker : pack.getAllStickers()) {
                        if (!isFinishing()) {
                            ImageLoader.with(StickersActivity.this).load(MemeUtils.toDisplayUri(sticker.getImageLink())).preload();
                        }
                    }
                }
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                hideProgress();
                // Restores the flag and button look from stored favorites, undoing the toggle the
                // click listener already made.
                updateAddRemoveButton();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_load_memes), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void removeFavorite(int packId) {
        showProgress(1);
        getRequestManager().removeFavorites(accountStore.getAccount().getToken(), new Ids(packId), new LogResponseListener() {
            @Override
            public void response(String s) {
                AnalyticsLogger.logSimpleEvent(StickersActivity.this, "remove_from_favorites");
                accountStore.setAccount((new Gson()).fromJson(s, AccountResponseWrapper.class).getAccount());
                // Unlike addFavorite, success here does not set isPackAdded; it keeps the false
                // value from the click listener's toggle.
                accountStore.setFavorites((new Gson()).fromJson(s, PacksResponse.class));
                addRemoveButton.setText(getResources().getString(R.string.Download_str));
                addRemoveButton.setBackground(ContextCompat.getDrawable(StickersActivity.this,
                        R.drawable.btn_rounded_bright_yellow_40));
                addRemoveButton.setTextColor(getResources().getColor(R.color.black));

                hideProgress();
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                hideProgress();
                updateAddRemoveButton();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_load_memes), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
