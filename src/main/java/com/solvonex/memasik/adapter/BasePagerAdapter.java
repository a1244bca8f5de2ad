/*
 * Pager adapter that creates a fixed number of pages. Each page is a new instance of the given
 * ImagePickerFragment subclass, carrying its page index under "page_num" in the fragment
 * arguments. Class.newInstance builds it, so the subclass needs a public no-argument constructor.
 * On failure the stack trace is printed and getItem returns null.
 */
package com.solvonex.memasik.adapter;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.memasik.fragment.ImagePickerFragment;

public class BasePagerAdapter extends FragmentPagerAdapter {
    private Class<? extends ImagePickerFragment> fragmentClass;
    private int size;

    public BasePagerAdapter(FragmentManager fm, int size, Class<? extends ImagePickerFragment> fragmentClass) {
        super(fm);
        this.size = size;
        this.fragmentClass = fragmentClass;
    }

    @Override 
    public Fragment getItem(int pos) {
        Fragment fragment = null;
        try {
            Bundle bundle = new Bundle();
            // For pos 2 the bundle holds page_num = 2, attached before the fragment is returned.
            bundle.putInt("page_num", pos);
            Log.d("sss", "pos=" + pos);
            fragment = fragmentClass.newInstance();
            fragment.setArguments(bundle);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override 
    public int getCount() {
        return size;
    }
}
