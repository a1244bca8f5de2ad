/*
 * Empty start and repeat callbacks, so subclasses only need onAnimationEnd.
 */
package app.api.mapper;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
