package com.solvonex.memasik.adapter;

import androidx.fragment.app.FragmentManager;

import com.solvonex.memasik.fragment.StickerPackFragment;

/** The three tabs of StickerPacksActivity: all packs, new packs and favourites ("page_num" 0-2). */
public class StickerPackPagerAdapter extends BasePagerAdapter {

    public StickerPackPagerAdapter(FragmentManager fm) {
        super(fm, 3, StickerPackFragment.class);
    }
}
