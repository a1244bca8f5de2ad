/*
 * Chained builder for a TranslateAnimation whose X values stay 0 relative to the view, so it only
 * slides vertically. build reads the fields as set so far.
 */
package app.api.mapper;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class TranslateAnimationBuilder {

  private int fromXType = Animation.RELATIVE_TO_SELF;
  private float fromXValue;
  private int toXType = Animation.RELATIVE_TO_SELF;
  private float toXValue;
  private int fromYType = Animation.RELATIVE_TO_SELF;
  private float fromYValue;
  private int toYType = Animation.RELATIVE_TO_SELF;
  private float toYValue;
  /**
   * Milliseconds. There is no setter, so every built animation lasts one second.
   */
  private int duration = 1000;
  private Animation.AnimationListener listener;

  public final Animation build() {
    TranslateAnimation animation = new TranslateAnimation(fromXType, fromXValue,
        toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    animation.setDuration(duration);
    if (listener != null) {
      animation.setAnimationListener(listener);
    }
    return animation;
  }

  /**
   * Example: setFromY(Animation.RELATIVE_TO_SELF, 1f) with setToY(Animation.RELATIVE_TO_SELF, 0f)
   * slides up from one view-height below into place.
   */
  public final TranslateAnimationBuilder setFromY(int type, float value) {
    this.fromYType = type;
    this.fromYValue = value;
    return this;
  }

  public final TranslateAnimationBuilder setToY(int type, float value) {
    this.toYType = type;
    this.toYValue = value;
    return this;
  }

  public final TranslateAnimationBuilder setAnimationListener(Animation.AnimationListener listener) {
    this.listener = listener;
    return this;
  }
}
