/*
 * Hosts the meme wall: a tab strip and a view pager of MemePostsFragment pages, a search button, a
 * tutorial prompt and a limited-offer banner. onCreateView shows progress and defers tab setup
 * through the pager's message queue. setupTabs then builds four tabs for signed-in accounts or two
 * otherwise, picks the first page and attaches WallPageListener. Messages arriving through
 * onMessage switch tabs, show or hide the banner and forward scroll requests, with tab indices
 * chosen by hasExtraTabs. The shared handler carries the banner's expiry timer and is cleared in
 * onDestroy.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.api.mapper.AnalyticsLogger;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.adapter.BasePagerAdapter;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.SearchActivity;
import com.solvonex.memasik.view.TabView;
import storage.AppPreferences;

public class WallFragment extends ImagePickerFragment {

    ViewPager viewPager;
    TextView tutorialPrompt;
    /**
     * Read from the activity intent's "page" extra; -1 when absent.
     */
    int startPage;
    private ImageView searchButton;
    private TabView tabView;
    private BasePagerAdapter pagerAdapter;
    /**
     * Guards setupTabs so the pager adapter and tabs are built once per view; onCreateView resets
     * it.
     */
    private boolean tabsReady;
    private AppPreferences session;
    private View limitedBanner;

    private ImageView closeButton;
    /**
     * Holds the banner expiry hide; onDestroy removes its callbacks so a pending hide does not run
     * after destruction.
     */
    private Handler handler = new Handler();

    /**
     * Forwards the result's "remove" flag, false when missing, in an "update_post" broadcast.
     */
    private void sendPostUpdate(Intent data) {
        boolean removed = data.getBooleanExtra("remove", false);
        Context context = getActivity();
        context.sendBroadcast(new Intent("update_post").putExtra("remove", removed));
    }

    private void openWallTab(int tab) {
        if (getBaseActivity() != null) {
            getBaseActivity().sendMessage("wall_open", tab);
        }
    }

    private void openPrimaryWall() {
        if (getBaseActivity() != null) {
            getBaseActivity().sendMessage("wall_open", 1);
        }
    }

    /**
     * If the fragment is not attached yet, it retries one second later through scheduleTabSetup;
     * once it runs with tabsReady false, the tabs are built a single time. With a signed-in
     * account the tab order is subs, top, giveaway, new; otherwise it is top, new.
     */
    private void setupTabs() {
        if (getActivity() != null && isAdded()) {
            if (!tabsReady) {
                hideProgress();
                tabsReady = true;
                if (session.getAccount() != null && session.getAccount().isSignedIn()) {
                    tabView.setTabs(getResources().getString(R.string.subs_tab), getString(R.string.top_tab),"Giveaway",getResources().getString(R.string.new_tab));
                } else {
                    tabView.setTabs(getString(R.string.top_tab),getResources().getString(R.string.new_tab));
                }
                tabView.selectTab(0);
                tabView.setupPager(viewPager);
                pagerAdapter = new BasePagerAdapter(getFragmentManager(), tabView.getSize(), MemePostsFragment.class);
                viewPager.setAdapter(pagerAdapter);
                // With no account or one following nobody, the wall starts on top: index 1 of four
                // tabs or 0 of two. Otherwise it starts on index 1, which is top with four tabs
                // and new with two. The wall_open message is posted so it follows the page change.
                if (session.getAccount() == null || session.getAccount().getFollowing() == 0) {
                    int page = tabView.getSize() > 2 ? 1 : 0;
                    viewPager.setCurrentItem(page);
                    viewPager.post(() -> openWallTab(page));
                } else {
                    viewPager.setCurrentItem(1);
                    viewPager.post(() -> openPrimaryWall());
                }
                viewPager.addOnPageChangeListener(new WallPageListener(this));
                // A limit of four pages on each side keeps every tab's fragment alive.
                viewPager.setOffscreenPageLimit(4);
            }
        } else {
            new Handler().postDelayed(() -> scheduleTabSetup(), 1000);
        }
    }

    private void hideTutorialIfNeeded() {
        if (session.isShowMakePostTutorial()) {
            tutorialPrompt.setVisibility(View.GONE);
            session.setShowMakePostTutorial(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wall, null);

        setupAnalytics();
        session = new AppPreferences(getActivity());
        firebaseAnalytics.logEvent("VIEW_WALL", new Bundle());
        startPage = getActivity().getIntent().getIntExtra("page", -1);
        viewPager = (ViewPager) v.findViewById(R.id.memes_wall_view_pager);
        tabView = (TabView) v.findViewById(R.id.memes_wall_tabview);
        searchButton = (ImageView) v.findViewById(R.id.iv_search);
        tutorialPrompt = v.findViewById(R.id.tutorial_make_post);

        closeButton = v.findViewById(R.id.iv_close);
        limitedBanner = v.findViewById(R.id.limited_banner);
        closeButton.setOnClickListener(w -> {
            // Clicks are handled only when restrictDoubleTap returns false. The close button marks
            // the banner as shown in the session and sends close_banner, which onMessage handles
            // by hiding the banner.
            if (!restrictDoubleTap()) {
                session.setLimitOfferBannerShown(true);
                getBaseActivity().sendMessage("close_banner");
            }
        });
        limitedBanner.setOnClickListener(w -> {
            if (!restrictDoubleTap()) {
                // Request code 12 identifies the offer screen's result.
                startActivityForResult(new Intent(requireContext(), LimitedOfferActivity.class), 12);
            }
        });

        searchButton.setOnClickListener(w -> {
            if (!restrictDoubleTap()) {
                if (getActivity() != null) {
                    AnalyticsLogger.logEvent(getActivity(), "wall_search_click");
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                }
            }
        });

        // Tapping the wall's root layout hides the tutorial prompt.
        v.findViewById(R.id.memes_wall_root).setOnClickListener(this::hideTutorialPrompt);
        setupProgress((RelativeLayout) v.findViewById(R.id.memes_wall_root));
        // Needs the session created above: when the stored tutorial flag is set, the prompt is
        // hidden and the flag cleared.
        hideTutorialIfNeeded();
        showProgress();
        tabsReady = false;
        scheduleTabSetup();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only an OK result for request 323 is handled; the result's action picks which broadcast
        // is sent 100 ms later.
        if (requestCode == 323 && resultCode == Activity.RESULT_OK) {
            if (result.getAction().equals("update_post")) {
                new Handler().postDelayed(() -> sendPostUpdate(result), 100);
            } else if (result.getAction().equals("update_giveaway")) {
                new Handler().postDelayed(() -> sendGiveawayUpdate(), 100);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMessage(String action, Object data) {
        switch (action) {
            case "show_banner":
                // The banner shows only when the base feature is off. If the expiry lies in the
                // future, for example 90000 ms away, a hide is scheduled 90000 ms later on the
                // shared handler.
                if (session != null && !session.isBaseFeatureEnabled()) {
                    limitedBanner.setVisibility(View.VISIBLE);
                    if (session.getLimitOfferExpireTime() > System.currentTimeMillis()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                limitedBanner.setVisibility(View.GONE);
                            }
                        }, session.getLimitOfferExpireTime() - System.currentTimeMillis());
                    }
                }
                break;
            case "close_banner":
                limitedBanner.setVisibility(View.GONE);
                break;
            // Forwards the current pager index so the matching page can scroll to its first post.
            case "scroll_wall":
                if (viewPager != null && getBaseActivity() != null) {
                    getBaseActivity().sendMessage("scroll_to_first_post", viewPager.getCurrentItem());
                }
                break;
            case "go_giveaway":
                // With four tabs giveaway is index 2; with two there is no giveaway tab, so index
                // 1 (new) is used.
                if (hasExtraTabs()) {
                    viewPager.setCurrentItem(2);
                } else {
                    viewPager.setCurrentItem(1);
                }

                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).onConfigUpdated();
                }

                break;
            case "go_new":
                // New is the last tab: index 3 of four, 1 of two.
                if (hasExtraTabs()) {
                    viewPager.setCurrentItem(3);
                } else {
                    viewPager.setCurrentItem(1);
                }
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).onConfigUpdated();
                }
                break;
            case "go_top":
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).onConfigUpdated();
                }
                // Top is index 1 of four tabs and 0 of two.
                if (hasExtraTabs()) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                break;
            case "hide_prompt":
                tutorialPrompt.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * True only once tabView exists and has more than two tabs, which is the signed-in layout.
     */
    final boolean hasExtraTabs() {
        return tabView != null && tabView.getSize() > 2;
    }

    private void sendGiveawayUpdate() {
        Context context = getActivity();
        context.sendBroadcast(new Intent("update_giveaway"));
    }

    private void hideTutorialPrompt(View v) {
        tutorialPrompt.setVisibility(View.GONE);
    }

    /**
     * Posting through the pager runs setupTabs on the main thread after the work already queued
     * there.
     */
    private void scheduleTabSetup() {
        viewPager.post(() -> setupTabs());
    }
}
