// Stand-in for the tap-to-view image helper that MemePostsFragment imports as viewer.ImageViewer (no
// served package holds it). Called members only: build() attaches the tap listener to the target view.
// Zooming and swipe-to-dismiss, which the caller turns off, are not reproduced.
package viewer;

import android.app.Activity;
import android.view.View;

public class ImageViewer {
    private ImageViewer() {
    }

    public static class Builder {
        private final Activity activity;
        private View targetView;
        private OnTapListener tapListener;
        private boolean zooming = true;
        private boolean swipeToDismiss = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder allowZooming(boolean allow) {
            this.zooming = allow;
            return this;
        }

        public Builder allowSwipeToDismiss(boolean allow) {
            this.swipeToDismiss = allow;
            return this;
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        public Builder setOnTapListener(OnTapListener listener) {
            this.tapListener = listener;
            return this;
        }

        public ImageViewer build() {
            if (targetView != null) {
                OnTapListener listener = tapListener;
                targetView.setOnClickListener(listener == null ? null : listener::onTap);
            }
            return new ImageViewer();
        }
    }
}
