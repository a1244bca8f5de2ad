// Stand-in for the Wunderlist SlidingLayer library (not served). Called members only: a layer that is
// opened (scrolled back to its place) or closed (scrolled off by its own height), and the check whether
// a child can scroll that a subclass may refine. No drag or fling animation is reproduced.
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnimation) {
        opened = true;
        scrollTo(0, 0);
    }

    public void closeLayer(boolean smoothAnimation) {
        opened = false;
        scrollTo(0, -getHeight());
    }

    /** Whether v, or a child of it under (x, y), can scroll by dx or dy. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y, int dy) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + v.getScrollX();
                int cy = y + v.getScrollY();
                if (cx >= child.getLeft() && cx < child.getRight() && cy >= child.getTop() && cy < child.getBottom()
                        && canScroll(child, true, dx, cx - child.getLeft(), cy - child.getTop(), dy)) {
                    return true;
                }
            }
        }
        return checkV && (v.canScrollHorizontally(-dx) || v.canScrollVertically(-dy));
    }
}
