package anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** Small view animations of the meme editor. */
public class ViewAnimations {

    /** Moves a view by (dx, dy) pixels over durationMs. */
    public static Animation createTranslation(float dx, float dy, int durationMs) {
        Animation animation = new TranslateAnimation(0f, dx, 0f, dy);
        animation.setDuration(durationMs);
        return animation;
    }

    /** A short pulse: the view grows by a fifth and comes back. */
    public void animateView(View view) {
        Animation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(150);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }
}
