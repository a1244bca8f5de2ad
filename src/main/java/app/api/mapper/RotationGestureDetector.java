/*
 * Tracks a two-finger rotation from raw MotionEvents and reports it in degrees. A first-finger
 * down and a second-finger down record the two pointer ids and the fingers' start positions. Each
 * move while both fingers are tracked measures the angle between the start line and the current
 * line through the fingers. The listener receives the change since the previous move. Lifting
 * either finger stops reporting until a new second finger goes down.
 */
package app.api.mapper;

import android.view.MotionEvent;

public class RotationGestureDetector {
    /**
     * Angle from the start line to the line at the previous move. It is reset to 0 on a
     * first-finger down and on a second-finger down.
     */
    private float angle;
    /**
     * Change in the fingers' line direction since the previous move, in screen coordinates where y
     * points down, so positive means clockwise.
     */
    private float angleDelta;
    private RotationListener listener;
    private int pointer1Id;
    private float pointer1X;
    private float pointer1Y;
    private int pointer2Id;
    private float pointer2X;
    private float pointer2Y;

    public interface RotationListener {
        void onRotation(RotationGestureDetector rotationGestureDetector, float f);
    }

    public RotationGestureDetector(RotationListener rotationListener) {
        this.listener = rotationListener;
        this.pointer2Id = -1;
        this.pointer1Id = -1;
    }

    // Angle between the two lines in degrees, normalized to [-180, 180].
    private float angleBetween(float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8) {
        // The % operator keeps the sign of its left operand, so the raw value lies in (-360, 360).
        // For example, 270 becomes -90 and -200 becomes 160.
        float degrees = ((float) Math.toDegrees((double) (((float) Math.atan2((double) (f2 - f4), (double) (f - f3))) - ((float) Math.atan2((double) (f6 - f8), (double) (f5 - f7)))))) % 360.0f;
        if (degrees < -180.0f) {
            degrees += 360.0f;
        }
        return degrees > 180.0f ? degrees - 360.0f : degrees;
    }

    /**
     * Always returns true so the caller keeps receiving the gesture. Looking up a pointer that is
     * not in the event throws IllegalArgumentException, which is printed and the event skipped.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            switch (motionEvent.getActionMasked()) {
                case 0:
                    this.pointer1Id = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.angle = 0.0f;
                    break;
                case 1:
                    this.pointer1Id = -1;
                    break;
                case 2:
                    int i = this.pointer1Id;
                    if (!(i == -1 || this.pointer2Id == -1)) {
                        float x = motionEvent.getX(motionEvent.findPointerIndex(i));
                        float y = motionEvent.getY(motionEvent.findPointerIndex(this.pointer1Id));
                        float x2 = motionEvent.getX(motionEvent.findPointerIndex(this.pointer2Id));
                        float y2 = motionEvent.getY(motionEvent.findPointerIndex(this.pointer2Id));
                        float f = this.angle;
                        float f2 = this.pointer2X;
                        float f3 = this.pointer2Y;
                        float f4 = this.pointer1X;
                        float f5 = this.pointer1Y;
                        // The delta is computed before angle is overwritten. Example: start p1
                        // (0,0), p2 (100,0); now p2 is at (0,100). angleBetween gives 0 - 90 =
                        // -90, so from a previous angle of 0 the delta is 90.
                        this.angleDelta = f - angleBetween(f2, f3, f4, f5, x2, y2, x, y);
                        this.angle = angleBetween(this.pointer2X, this.pointer2Y, f4, f5, x2, y2, x, y);
                        RotationListener rotationListener = this.listener;
                        if (rotationListener != null) {
                            rotationListener.onRotation(this, this.angleDelta);
                            break;
                        }
                    }
                    break;
                case 5:
                    // Case 5 is a second finger down. Both fingers' positions are captured from
                    // this event as the start line, and angle resets so the first move's delta is
                    // measured from zero.
                    this.pointer2Id = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.pointer1X = motionEvent.getX(motionEvent.findPointerIndex(this.pointer1Id));
                    this.pointer1Y = motionEvent.getY(motionEvent.findPointerIndex(this.pointer1Id));
                    this.pointer2X = motionEvent.getX(motionEvent.findPointerIndex(this.pointer2Id));
                    this.pointer2Y = motionEvent.getY(motionEvent.findPointerIndex(this.pointer2Id));
                    this.angle = 0.0f;
                    break;
                case 6:
                    // Case 6 is a non-last finger lifting. If the first finger lifts, the second
                    // takes over its id. pointer2Id is cleared for any lifted finger, including a
                    // third one, which stops reporting.
                    if (motionEvent.getPointerId(motionEvent.getActionIndex()) == this.pointer1Id) {
                        this.pointer1Id = this.pointer2Id;
                    }
                    this.pointer2Id = -1;
                    break;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }
}
