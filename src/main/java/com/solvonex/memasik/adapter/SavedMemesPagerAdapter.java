/*
 * Supplies pages of SavedPostsFragment, a fixed number set at construction. Each page receives its
 * index and the shared type through fragment arguments.
 */
package com.solvonex.memasik.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.memasik.fragment.SavedPostsFragment;

public class SavedMemesPagerAdapter extends FragmentPagerAdapter {

    private int size;
    private int type;


    public SavedMemesPagerAdapter(FragmentManager fm, int size, int type) {
        super(fm);
        this.size = size;
        this.type = type;
    }

    /**
     * Builds a new fragment on each call; FragmentPagerAdapter calls this only when no fragment
     * for the position already exists in the FragmentManager.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("page_num", position);
        bundle.putInt("type", type);
        SavedPostsFragment fragment = new SavedPostsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return size;
    }
}
