/*
 * Builds a new FollowersFragment for each of two pages. Each fragment gets the page index under
 * "page_num" and the account id under "id".
 */
package com.solvonex.memasik.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.memasik.fragment.FollowersFragment;

/** The two pages of FollowersActivity: followers (page 0) and followed accounts (page 1) of one account. */
public class FollowersPagerAdapter extends FragmentPagerAdapter {
    private final int accountId;

    public FollowersPagerAdapter(FragmentManager fm, int accountId) {
        super(fm);
        this.accountId = accountId;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // Page 0 and page 1 differ only in this "page_num" value. The account id is the same for
        // both.
        bundle.putInt("page_num", position);
        bundle.putInt("id", accountId);
        FollowersFragment fragment = new FollowersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // The count is fixed, so getItem is only asked for positions 0 and 1.
        return 2;
    }
}
