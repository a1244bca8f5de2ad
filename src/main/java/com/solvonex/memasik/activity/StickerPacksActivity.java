/*
 * Shows the sticker pack pager with three tabs and the stored balance, and gives the pager its
 * adapter only once the account state is settled. Without an account token it first creates an
 * account and stores it. With a token and locally saved packs under "local_packs_v2", it uploads
 * their ids as favorites, stores the returned favorites and drops the local copy. Otherwise it
 * sets the adapter at once. An intent extra can jump to the New tab, a "stickerpack" deep link
 * opens that pack, and any message event refreshes the balance.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.StickerPackPagerAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.request.Ids;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.view.TabView;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.LocaleUtils;
import storage.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the sticker packs in tabs (all, new and favorite) together with the user's balance.
 */
public class StickerPacksActivity extends BaseActivity {
    /**
     * Kept as a field so onMessageEvent can refresh it after onCreate.
     */
    TextView balanceView;
    /**
     * Created in onCreate; it supplies the account token, the cached pack lists and the balance
     * text used here.
     */
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_packs);
        AnalyticsLogger.logSimpleEvent(this, "stickerpacks_view");

        ViewPager viewPager = (ViewPager) findViewById(R.id.sticker_packs_view_pager);
        View backButton = findViewById(R.id.sticker_packs_back);
        TabView tabView = (TabView) findViewById(R.id.sticker_packs_tabview);
        balanceView = (TextView) findViewById(R.id.sticker_packs_balance);

        prefs = new AppPreferences(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        balanceView.setText(prefs.getCashText());
        tabView.setTabs(getString(R.string.All), getResources().getString(R.string.New_str), getString(R.string.My_Favorite));
        tabView.setTextSize(getResources().getDimension(R.dimen.sticker_packs_tab_text_size));
        // Tab 0 (All) is selected before the pager is attached; the order All, New, My Favorite
        // makes index 1 the New tab.
        tabView.selectTab(0);
        tabView.setupPager(viewPager);

        setupProgress((RelativeLayout) findViewById(R.id.sticker_packs_root));

        if (getIntent().getBooleanExtra("show_new", false)) {
            // Posted to run 150 ms later rather than during onCreate.
            new Handler().postDelayed(() -> showNewPacks(viewPager), 150L);
        }

        if (prefs.getAccount().getToken() == null) {
            showProgress();
            // Without an account token, create an account before showing the packs
            getRequestManager().createAccount(new LogResponseListener() {
                @Override
                public void response(String body) {
                    hideProgress();
                    AccountResponse accountResponse = new Gson().fromJson(body, AccountResponse.class);
                    prefs.setAccount(accountResponse);
                    // On this path the adapter is set only after the new account has been stored
                    // in prefs.
                    viewPager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
                }
            }, LocaleUtils.getLanguage2(), LocaleUtils.getCountry2(), new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                    // The error dialog appears only when no pack list is cached under
                    // "all_packs_v2"; either way, the adapter is not set on this path.
                    if (prefs.getObject("all_packs_v2", PacksResponse.class) == null) {
                        Dialogs.showMessageDialog(StickerPacksActivity.this, getResources().getString(R.string.cannot_load_memes), result -> {
                        }, false);
                    }
                }
            });
        } else {
            // Locally saved favorite packs are uploaded to the account, then dropped locally
            if (prefs.getObject("local_packs_v2", PacksResponse.class) != null) {
                showProgress();
                List<Integer> ids = new ArrayList<>();
                // Only the ids of the local packs are sent: packs 4 and 9 become the list [4, 9].
                for (Pack pack : ((PacksResponse) prefs.getObject("local_packs_v2", PacksResponse.class)).getPacks()) {
                    ids.add(pack.getId());
                }
                getRequestManager().addFavorites(prefs.getAccount().getToken(), new Ids(ids), new LogResponseListener() {
                    @Override
                    public void response(String body) {
                        PacksResponse favorites = new Gson().fromJson(body, PacksResponse.class);
                        // The server's reply, not the local list, becomes the stored favorites,
                        // and the local copy is removed only after this success, so a failed
                        // upload leaves it in place for a later visit.
                        prefs.setFavorites(favorites);
                        SharedPreferences.Editor editor = prefs.getPreferences().edit();
                        editor.remove("local_packs_v2").apply();
                        viewPager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
                        hideProgress();
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        hideProgress();
                        Dialogs.showMessageDialog(StickerPacksActivity.this, (getResources().getString(R.string.cannot_load_memes)), result -> {
                        }, false);
                    }
                });
            } else
                viewPager.setAdapter(new StickerPackPagerAdapter(getSupportFragmentManager()));
        }
        // With three tabs, a limit of 3 keeps every page's fragment in memory once an adapter is
        // set.
        viewPager.setOffscreenPageLimit(3);

        String deepLink = getIntent().getStringExtra("deep_link");
        if (deepLink != null && deepLink.startsWith("stickerpack")) {
            try {
                // The pack id follows the "stickerpack" prefix and one separator character
                int packId = Integer.parseInt(deepLink.substring(12));
                // For "stickerpack_57", substring(12) yields "57", so pack 57 opens; a non-numeric
                // id throws NumberFormatException, which the catch below prints, and no pack
                // opens.
                startActivityForResult(new Intent(this, StickersActivity.class).putExtra("pack_id", packId), 3251);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Index 1 is the New tab.
     */
    private static void showNewPacks(ViewPager viewPager) {
        viewPager.setCurrentItem(1);
    }

    /**
     * Every MessageEvent, whatever it carries, re-reads the balance from prefs; it is delivered on
     * the main thread, so the view can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        balanceView.setText(prefs.getCashText());
    }
}
