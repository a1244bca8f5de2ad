/*
 * Turns touches on a view into callbacks for tap, touch down, touch end and four-way swipes.
 * onTouch reports touch end on up or cancel, then passes every event to a GestureDetector. The
 * detector's inner listener maps down, confirmed single tap and fling onto the hooks. Left, up and
 * down swipes do nothing by default.
 */
package app.api.mapper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    private final class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return true;
        }

        /**
         * Returning true makes onTouch return true for ACTION_DOWN, so the view keeps delivering
         * the rest of the gesture to the detector.
         */
        public boolean onDown(MotionEvent motionEvent) {
            SwipeGestureListener.this.onTouchDown();
            return true;
        }

        /**
         * The detector confirms a single tap only after the double-tap timeout passes without a
         * second tap, so onTap fires with a delay.
         */
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            SwipeGestureListener.this.onTap();
            return true;
        }

        /**
         * The axis with the larger displacement decides the swipe, which needs more than 100 px of
         * movement and more than 100 px/s of velocity on that axis. For example, dx 150, dy -40
         * and vx 300 give onSwipeRight.
         */
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            boolean handled = false;
            try {
                float y = end.getY() - start.getY();
                float x = end.getX() - start.getX();
                // Equal horizontal and vertical displacement falls to the vertical branch.
                if (Math.abs(x) > Math.abs(y)) {
                    if (Math.abs(x) > 100.0f && Math.abs(velocityX) > 100.0f) {
                        if (x > 0.0f) {
                            SwipeGestureListener.this.onSwipeRight();
                        } else {
                            SwipeGestureListener.this.onSwipeLeft();
                        }
                        handled = true;
                    }
                    return handled;
                } else if (!(Math.abs(y) > 100.0f) || !(Math.abs(velocityY) > 100.0f)) {
                    return false;
                } else {
                    if (y > 0.0f) {
                        SwipeGestureListener.this.onSwipeDown();
                    } else {
                        SwipeGestureListener.this.onSwipeUp();
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public abstract void onSwipeRight();

    public void onSwipeUp() {
    }

    public abstract void onTap();

    public abstract void onTouchDown();

    public abstract void onTouchEnd();

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // onTouchEnd runs before the detector sees the event.
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            onTouchEnd();
        }
        // The detector's result becomes the touch listener's result, so unhandled events return
        // false to the view.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    public SwipeGestureListener(Context context) {
        this.gestureDetector = new GestureDetector(context, new SimpleGestureListener());
    }
}
