/*
 * Reacts to wall page changes: it hides the tutorial prompt, posts a wall_open message with the
 * new index, and logs an analytics event chosen by that index. What an index means depends on
 * hasExtraTabs: with four tabs, 0 to 3 log feed, best, country and new; with two tabs, 0 and 1 log
 * best and new.
 */
package com.solvonex.memasik.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.api.mapper.AnalyticsLogger;

class WallPageListener implements ViewPager.OnPageChangeListener {
    final WallFragment wallFragment;

    private void openWall(int page) {
        if (wallFragment.getBaseActivity() != null) {
            wallFragment.getBaseActivity().sendMessage("wall_open", page);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        wallFragment.tutorialPrompt.setVisibility(View.GONE);
        // Posted so the message goes out after the pager finishes handling the selection.
        if (wallFragment.viewPager != null) {
            wallFragment.viewPager.post(() -> openWall(position));
        }

        switch (position) {
            case 0:
                if (wallFragment.hasExtraTabs()) {
                    AnalyticsLogger.logFragmentEvent(wallFragment, "view_feed");
                } else {
                    AnalyticsLogger.logFragmentEvent(wallFragment, "view_best");
                }
                break;
            case 1:
                if (wallFragment.hasExtraTabs()) {
                    AnalyticsLogger.logFragmentEvent(wallFragment, "view_best");
                } else {
                    AnalyticsLogger.logFragmentEvent(wallFragment, "view_new");
                }
                break;
            // Indices 2 and 3 exist only in the four-tab layout, so they need no hasExtraTabs
            // check.
            case 2:
                AnalyticsLogger.logFragmentEvent(wallFragment, "view_country");
                break;
            case 3:
                AnalyticsLogger.logFragmentEvent(wallFragment, "view_new");
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    WallPageListener(WallFragment fragment) {
        super();
        wallFragment = fragment;
    }
}
