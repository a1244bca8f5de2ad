/*
 * Base pager adapter that uses each page's View as its own key: subclasses build the page in
 * getView, instantiateItem adds it to the ViewPager and returns it, isViewFromObject matches by
 * identity, and destroyItem removes that same view.
 */
package com.solvonex.memasik.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerAdapter extends PagerAdapter {

    public abstract View getView(int position, ViewPager container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Assumes the container is a ViewPager; any other ViewGroup throws ClassCastException.
        ViewPager viewPager = (ViewPager) container;
        View view = getView(position, viewPager);
        viewPager.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the view from view group specified position
        ((ViewPager) container).removeView((View) object);
    }

}
