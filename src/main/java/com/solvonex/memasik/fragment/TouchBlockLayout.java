/*
 * Abstract relative layout that consumes taps on itself and holds selected, enabled and dragging
 * flags, all initially false, for subclasses.
 */
package com.solvonex.memasik.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.notification.BaseOverlayView;

public abstract class TouchBlockLayout extends RelativeLayout {
    protected boolean selected = false;
    protected boolean enabled = false;
    protected boolean dragging = false;
    protected Context context;

    public TouchBlockLayout(Context context) {
        super(context);
        this.context = context;
        // An empty listener makes the layout clickable so it consumes taps.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public static void setKeyboardHandler(BaseOverlayView handler) {
    }

    /**
     * Returning false lets children receive every touch first; only taps they leave unhandled
     * reach this layout's own click listener.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
