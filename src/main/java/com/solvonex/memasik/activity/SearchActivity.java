/*
 * Drives SearchFragment pages through EventBus from a search box and a tab pager. Typing posts an
 * "update_search" event once input has been idle for 500 ms, and switching pages posts
 * "tab_change_search"; both carry the trimmed query and the current page. A limited-offer banner
 * hides itself when the offer expires and can be dismissed or opened. One Handler holds both the
 * typing delay and the banner timer, and onDestroy clears it.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BasePagerAdapter;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.data.SearchEvent;
import com.solvonex.memasik.fragment.SearchFragment;
import com.solvonex.memasik.view.TabView;

import org.greenrobot.eventbus.EventBus;

import storage.AppPreferences;

public class SearchActivity extends BaseMediaActivity {

    private EditText searchText;
    private Runnable pendingSearch;
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private View limitedBanner;
    private ImageView closeButton;
    private TabView tabView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 is LimitedOfferActivity; a RESULT_OK from it hides the banner view without
        // recording a dismissal in prefs.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                limitedBanner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Assigned before showLimitedBannerIfNeeded below, which reads it.
        prefs = new AppPreferences(this);
        View backButton = findViewById(R.id.search_back);
        ViewPager pager = findViewById(R.id.search_view_pager);
        tabView = findViewById(R.id.search_tabview);
        tabView.setTabs(getResources().getString(R.string.People));
        tabView.selectTab(0);
        tabView.setupPager(pager);
        setupProgress(findViewById(R.id.search_root));
        pager.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), tabView.getSize(), SearchFragment.class));
        pager.setCurrentItem(0);
        // The offscreen limit equals the page count, so no search page is destroyed while it is
        // off screen.
        pager.setOffscreenPageLimit(tabView.getSize());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String query = searchText.getText().toString().trim();
                MessageEvent event = new MessageEvent("tab_change_search");
                event.setData(new SearchEvent(query, pager.getCurrentItem()));
                EventBus.getDefault().post(event);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchText = findViewById(R.id.search_text);
        progressBar = findViewById(R.id.search_progress);
        limitedBanner = findViewById(R.id.limited_banner);
        closeButton = findViewById(R.id.iv_close);
        showLimitedBannerIfNeeded();
        closeButton.setOnClickListener(v -> {
            // A true result from restrictDoubleTap ignores the tap; otherwise the dismissal is
            // stored in prefs, so the banner check fails on later visits.
            if (!restrictDoubleTap()) {
                prefs.setLimitOfferBannerShown(true);
                limitedBanner.setVisibility(View.GONE);
            }
        });
        limitedBanner.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                startActivityForResult(new Intent(this, LimitedOfferActivity.class),
                        12);
            }
        });
        backButton.setOnClickListener(v -> {
            onBackPressed();
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: only search once typing has paused
                handler.removeCallbacks(pendingSearch);
                // For example, typing "c", "a", "t" 200 ms apart: each keystroke cancels the
                // previous Runnable, so only the one from "t" runs, 500 ms later, and it reads
                // "cat" from the Editable at that moment.
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        String query = editable.toString().trim();
                        MessageEvent event = new MessageEvent("update_search");
                        event.setData(new SearchEvent(query, pager.getCurrentItem()));
                        EventBus.getDefault().post(event);
                    }
                };
                handler.postDelayed(pendingSearch, 500L);
            }
        });
    }

    private void showLimitedBannerIfNeeded() {
        // The banner appears only if the base feature is off, the offer's expiry is still in the
        // future and the user has not dismissed it.
        if (!prefs.isBaseFeatureEnabled() && (prefs.getLimitOfferExpireTime() > System.currentTimeMillis()) && !prefs.isLimitOfferBannerShown()) {
            limitedBanner.setVisibility(View.VISIBLE);
            if (prefs.getLimitOfferExpireTime() > System.currentTimeMillis()) {
                // Hides the banner when the offer expires: with the expiry 60,000 ms away, the
                // Runnable runs 60 s later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        limitedBanner.setVisibility(View.GONE);
                    }

                }, prefs.getLimitOfferExpireTime() - System.currentTimeMillis());
            }
        }
    }

    /**
     * The null check covers calls made before onCreate has looked up the progress bar.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending search and the banner timer so neither touches views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
