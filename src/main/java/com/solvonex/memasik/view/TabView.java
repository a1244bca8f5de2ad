/*
 * Builds a row of LibraryAdapter tabs from a list of names and keeps one of them selected. Tabs
 * are rebuilt whole by setTabs or setCurrentTabs, each styled from the stored text size, colors
 * and typeface, while the style setters update both the stored value and every existing tab. A
 * click selects its tab and then notifies the registered listeners with its index, and setupPager
 * links this view with a ViewPager in both directions.
 */
package com.solvonex.memasik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import widget.LibraryAdapter;

import com.solvonex.memasik.R;

import java.util.ArrayList;
import java.util.List;

public class TabView extends LinearLayout {
    /**
     * Holds OnTabSelectedListener instances and casts each one back when a tab is clicked.
     */
    private List tabSelectedListeners;

    private Context context;

    private int backgroundColor;
    private int textColor;

    private float textSize;
    /**
     * LibraryAdapter tabs in index order, matching the child views, and replaced on each rebuild.
     */
    private List tabViews;

    private boolean touchBlocked;

    private Typeface typeface;

    /**
     * The last index passed to selectTab, starting at 0; setCurrentTabs reuses it to restore the
     * selection after a rebuild.
     */
    private int selectedIndex;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tabSelectedListeners = new ArrayList<>();
        touchBlocked = false;

        this.context = context;
        this.textSize = this.getResources().getDimension(R.dimen.text_18);
        this.tabViews = new ArrayList<>();
        this.textColor = context.getResources().getColor(R.color.full_gray);
        this.backgroundColor = context.getResources().getColor(R.color.background);
        // The typeface is loaded from the assets once per view and shared by all tabs built later.
        this.typeface = Typeface.createFromAsset(getContext().getAssets(), "roboto.ttf");
    }

    private void addTab(LibraryAdapter tab, final int index) {
        this.tabViews.add(tab);
        this.addView(tab);

        // The index is captured per tab, so the click reports the position the tab had when it was
        // built.
        tab.setOnClickListener(v -> {
            onTabClicked(index, v);
        });
    }

    private void onTabClicked(int index, View v) {
        // Selection is applied before the listeners run, so a listener sees the new tab already
        // selected.
        selectTab(index);

        for (Object tabSelectedListener : tabSelectedListeners) {
            ((OnTabSelectedListener) tabSelectedListener).onTabSelected(index);
        }
    }

    public int getSize() {
        if (this.tabViews != null) {
            return this.tabViews.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e){
        if(!touchBlocked){
            return super.onInterceptTouchEvent(e);
        }

        // Returning true takes the whole touch stream from the tabs, so no tab receives clicks
        // while touchBlocked is set.
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stores the color for future tabs and repaints the existing ones; super is not called, so
        // the layout's own background stays unchanged.
        this.backgroundColor = color;

        if (tabViews != null) {
            for (Object t : tabViews) {
                ((LibraryAdapter) t).setBackgroundColor(color);
            }
        }
    }

    public void setCurrentTabs(String ... names){
        removeAllViews();

        // The old tabs leave both the layout and the list first, so the new indices start at 0.
        tabViews = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            LibraryAdapter tab = new LibraryAdapter(context, names[i]);
            tab.setTextSize(this.textSize);
            tab.setTextColor(this.textColor);
            tab.setTypeface(typeface);
            tab.setBackgroundColor(backgroundColor);
            addTab(tab, i);
        }

        // selectedIndex must be below names.length, even for an empty list, because selectTab
        // reads that entry.
        selectTab(selectedIndex);
        if (names.length > 0) ((LibraryAdapter) tabViews.get(selectedIndex)).select();
    }

    /**
     * Deselects every tab and then selects the one at index, which must lie in 0 to getSize() - 1.
     * Listeners are not notified.
     */
    public void selectTab(int index){
        selectedIndex = index;

        deselectAll();
        ((LibraryAdapter) tabViews.get(index)).select();
    }

    public void deselectAll(){
        for (Object t : tabViews) {
            ((LibraryAdapter) t).deselect();
        }
    }

    public void setSelectedColor(int color){
        if (tabViews != null) {
            for (Object t : tabViews) {
                ((LibraryAdapter) t).setSelectedTextColor(color);
            }
        }
    }


    public void setTabs(String... names) {
        removeAllViews();

        tabViews = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            LibraryAdapter tab = new LibraryAdapter(context, names[i]);
            tab.setTextSize(this.textSize);
            tab.setTextColor(this.textColor);
            tab.setTypeface(typeface);
            tab.setBackgroundColor(backgroundColor);
            addTab(tab, i);
        }

        // Unlike setCurrentTabs, this marks the first tab selected without changing selectedIndex
        // or notifying listeners.
        if (names.length > 0) ((LibraryAdapter) tabViews.get(0)).select();
    }

    public void setTextColor(int color) {
        this.textColor = color;

        if (tabViews != null) {
            for (Object t : tabViews) {
                ((LibraryAdapter) t).setTextColor(color);
            }
        }
    }

    public void setTextSize(float size) {
        this.textSize = size;

        if (tabViews != null) {
            for (Object t : tabViews) {
                ((LibraryAdapter) t).setTextSize(size);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;

        if (tabViews != null) {
            for (Object t : tabViews) {
                ((LibraryAdapter) t).setTypeface(this.typeface);
            }
        }
    }

    public void setupPager(ViewPager pager) {
        // Tab clicks move the pager, and page changes select the tab. selectTab does not notify
        // listeners, so the two links don't call each other in a loop.
        this.addOnTabSelectedListener(index -> {
            pager.setCurrentItem(index);
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                selectTab(i);
            }
        });
    }

    /**
     * Returns this so calls can be chained.
     */
    public TabView addOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.tabSelectedListeners.add(onTabSelectedListener);
        return this;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
}
