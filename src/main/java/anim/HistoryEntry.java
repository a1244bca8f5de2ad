package anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/** The position, size and rotation of one canvas item, recorded to be put back later. */
public class HistoryEntry {
    private View view;
    private float x;
    private float y;
    private float scaleX;
    private float scaleY;
    private float rotation;

    /** A wobble that turns a view from fromDegrees to toDegrees about its centre. */
    public static Animation createAnimation(float fromDegrees, float toDegrees, int durationMs) {
        Animation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMs);
        return animation;
    }

    public void record(View view) {
        this.view = view;
        x = view.getX();
        y = view.getY();
        scaleX = view.getScaleX();
        scaleY = view.getScaleY();
        rotation = view.getRotation();
    }

    public void apply() {
        if (view == null) return;
        view.setX(x);
        view.setY(y);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setRotation(rotation);
    }
}
