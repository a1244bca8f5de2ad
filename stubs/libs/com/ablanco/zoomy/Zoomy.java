// Stand-in for the Zoomy zoom helper (not served). Called members only: register() attaches the tap
// listener to the target view. The pinch-to-zoom gesture itself is not reproduced; the callers turn its
// animation and immersive mode off and use only the tap.
package com.ablanco.zoomy;

import android.app.Activity;
import android.view.View;

public final class Zoomy {
    private Zoomy() {
    }

    public static class Builder {
        private final Activity activity;
        private View target;
        private TapListener tapListener;
        private boolean animateZooming = true;
        private boolean immersiveMode = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder animateZooming(boolean animate) {
            this.animateZooming = animate;
            return this;
        }

        public Builder enableImmersiveMode(boolean enable) {
            this.immersiveMode = enable;
            return this;
        }

        public Builder tapListener(TapListener listener) {
            this.tapListener = listener;
            return this;
        }

        public void register() {
            if (target == null) {
                throw new IllegalStateException("Target view must not be null");
            }
            TapListener listener = tapListener;
            target.setOnClickListener(listener == null ? null : listener::onTap);
        }
    }
}
