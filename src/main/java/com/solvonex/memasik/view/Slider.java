/*
 * Adjusts a SlidingLayer so that small vertical movements don't start a slide. Interception waits
 * for 10 dp of vertical travel from the touch-down point kept in touchStartY, and child scrolling
 * is only considered past 50 dp. A release with the layer part-way open and not yet opened snaps
 * it open.
 */
package com.solvonex.memasik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.api.mapper.DisplayUtils;
import com.wunderlist.slidinglayer.SlidingLayer;

public class Slider extends SlidingLayer {
	
	private double touchStartY;
	
	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y, int dy) {
		// With density 2, dy must exceed 100 px before children may claim the scroll; smaller
		// moves report that no child can scroll.
		if (dy > DisplayUtils.getDensity() * 50.0F) return super.canScroll(v, checkV, dx, x, y, dy);
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartY = ev.getY();
			try {
				// An IllegalArgumentException from the superclass is logged, and the event is then
				// not intercepted.
				return super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (Math.abs(ev.getY() - touchStartY) > DisplayUtils.getDensity() * 10.0F) {
				try {
					return super.onInterceptTouchEvent(ev);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Read before super handles the event, because that call may change the open state.
		boolean isOpened = isOpened();
		boolean onTouchEvent = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// With density 3 and a 1920 px screen, a release with scrollY between -1890 and -45 on
			// a closed layer opens it with animation.
			if (getScrollY() > -DisplayUtils.getScreenHeight() + DisplayUtils.getDensity() * 10.0F
					&& getScrollY() < DisplayUtils.getDensity() * -15.0F
					&& !isOpened) {
				openLayer(true);
			}
		}
		return onTouchEvent;
	}
	
}
