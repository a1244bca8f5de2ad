/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false it neither
 * intercepts nor consumes touch events, so drags go to child views or back to the parent, and
 * pages change only through code such as setCurrentItem.
 */
package com.solvonex.memasik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {
    private boolean pagingEnabled;

    public SwipeViewPager(Context context, AttributeSet attrs){
        super(context, attrs);

        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if(this.pagingEnabled){
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(this.pagingEnabled){
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled){
        this.pagingEnabled = enabled;
    }
}
