/*
 * Shows notification banners one at a time. Callers enqueue DisplayNotificationData into a
 * DelayedQueue. The queue's listener fills the banner, notifies the optional listener and slides
 * the view in from above. When the slide-in ends, a hide is posted on the Handler for 4000 ms
 * later. The hide slides the view back up, sets it GONE and removes the queue head. The action
 * button reports the current head to its listener and hides the banner at once. The shown flag,
 * the clickable states and the single hideRunnable are shared across these steps.
 */
package app.notification;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.api.response.Asset;
import com.solvonex.memasik.data.DisplayNotificationData;

import java.util.Objects;

import app.api.mapper.AnimationListenerAdapter;
import app.api.mapper.DelayedQueue;
import app.api.mapper.ResponseCallback;
import app.api.mapper.TranslateAnimationBuilder;
import app.databinding.NotificationBinding;
import com.solvonex.memasik.images.ImageLoader;

public final class NotificationView extends FrameLayout {

    /**
     * Kept for the ImageLoader calls in setUI.
     */
    @NonNull
    private final Context context;

    @NonNull
    private NotificationBinding binding;

    /**
     * Set to true only when the slide-in finishes and to false when the slide-out finishes;
     * dismiss checks it.
     */
    private boolean shown;

    private ResponseCallback listener;

    /**
     * While a banner is on screen, the queue's head is that banner, read by peek in
     * onButtonClicked and removed when the hide animation ends.
     */
    private final DelayedQueue queue = new DelayedQueue();
    /**
     * With no Looper argument, the Handler binds to the constructing thread's Looper, so hides run
     * on that thread.
     */
    private Handler handler = new Handler();

    @NonNull
    public View notification;

    /**
     * One shared instance lets removeCallbacks in restartHideTimer cancel a pending hide.
     */
    private final Runnable hideRunnable = () -> hideWithAnimation(NotificationView.this);


    /**
     * The Factory constructor is private, so this is the only instance.
     */
    public static final Factory Companion = new Factory();

    @SuppressWarnings("WeakerAccess")
    public static final class Factory {

        /**
         * Adds the view to the parent first, then gives it ConstraintLayout params with full width
         * and content height.
         */
        @NonNull
        public final NotificationView create(@NonNull Context activity, @NonNull ViewGroup view) {
            NotificationView notificationView = new NotificationView(activity);

            view.addView(notificationView);
            notificationView.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            return notificationView;
        }

        private Factory() {
        }
    }

    public NotificationView(@NonNull Context activity) {
        super(activity);
        context = activity;
        setup();
    }

    private void setup() {
        // Passing true attaches the inflated layout as a child of this FrameLayout.
        binding = NotificationBinding.inflate(LayoutInflater.from(getContext()), this, true);
        ConstraintLayout notification = binding.clNotification;
        setNotification(notification);

        // Stays hidden until setUI shows the first notification.
        setVisibility(GONE);

        // Items from the queue are cast to DisplayNotificationData; any other type throws
        // ClassCastException in onResponse.
        queue.setListener(new ResponseCallback() {
            public void handleData(@NonNull DisplayNotificationData data) {
                // Re-enables banner clicks, which hideWithAnimation turned off.
                binding.clNotification.setClickable(true);

                if (listener != null) {
                    listener.onResponse(data);
                }

                NotificationView.this.showWithAnimation(data);
            }

            @Override
            public void onResponse(@Nullable Object data) {
                handleData((DisplayNotificationData) data);
            }
        });
    }

    /**
     * Used only for types 9 and 0. It centres the banner on anchorView with 30 dp side margins and
     * places the text between the image and the button with 8 dp margins. For example, 30 dp at
     * density 2.0 gives 60 px, and the int cast truncates any fraction.
     */
    private void setConstraints() {

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics()));
        params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics()));
        // Constraining all four edges to anchorView centres the banner on it.
        params.bottomToBottom = binding.anchorView.getId();
        params.topToTop = binding.anchorView.getId();
        params.startToStart = binding.anchorView.getId();
        params.endToEnd = binding.anchorView.getId();

        binding.clNotification.setLayoutParams(params);

        params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        params.bottomToBottom = binding.clNotification.getId();
        params.topToTop = binding.clNotification.getId();
        params.startToEnd = binding.ivImage.getId();
        params.endToStart = binding.btnAction.getId();

        binding.tvText.setLayoutParams(params);
    }

    /**
     * Runs through hideRunnable. It blocks clicks while the banner slides out.
     */
    private static void hideWithAnimation(@NonNull NotificationView notificationView) {
        notificationView.binding.clNotification.setClickable(false);

        // A Y target of -2 relative to self moves the view up twice its height, so a 100 px banner
        // ends 200 px above its start.
        notificationView.startAnimation(new TranslateAnimationBuilder()
                .setToY(Animation.RELATIVE_TO_SELF, -2f)
                .setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notificationView.setVisibility(GONE);
                        notificationView.queue.removeHead();
                        notificationView.binding.clNotification.setClickable(true);
                        notificationView.shown = false;
                    }
                })
                .build());
    }

    /**
     * @param data : data of the notification presented to the user.
     */
    private void showWithAnimation(DisplayNotificationData data) {

        // The content and visibility are set before the slide-in, which starts two heights above
        // the resting position.
        setUI(data);

        startAnimation(new TranslateAnimationBuilder()
                .setFromY(Animation.RELATIVE_TO_SELF, -2f)
                .setAnimationListener(
                        new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                NotificationView.this.shown = true;
                                NotificationView.this.binding.btnAction.setClickable(true);
                                // The 4000 ms countdown starts when the slide-in ends, not when
                                // the item is enqueued.
                                NotificationView.this.scheduleHide(4000);
                            }
                        })
                .build());
    }

    /**
     * peek reports the banner now shown. The button is disabled to stop repeat taps, and a delay
     * of 0 hides the banner on the next Handler pass.
     */
    private static void onButtonClicked(ResponseCallback listener, NotificationView notificationView, View it) {
        listener.onResponse(notificationView.queue.peek());
        notificationView.binding.btnAction.setClickable(false);
        notificationView.restartHideTimer(0);
    }

    /**
     * Clears pending items. If the banner is still sliding in, shown is false, so no hide is
     * posted here and the 4000 ms hide from showWithAnimation still runs.
     */
    public final void dismiss() {
        queue.clear();
        if (this.shown) {
            restartHideTimer(0);
        }
    }

    /**
     * Cancels any pending hide before posting, so only one hide is queued from this path.
     */
    public final void restartHideTimer(long delay) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }

    /**
     * A null listener is stored as is and throws NullPointerException on the first tap.
     */
    public final void setActionListener(ResponseCallback listener) {
        binding.btnAction.setOnClickListener((view) -> onButtonClicked(listener, this, view));
    }

    public final void setNotification(@NonNull View notification) {
        this.notification = notification;
    }

    /**
     * Type 11 changes only the text. Type 9 hides the button and loads the drawable. Type 0 hides
     * the button and leaves ivImage as it was. Type 19 shows the button and loads the URL but
     * keeps the constraints from any earlier call. Other types change only the text.
     */
    public final void setUI(DisplayNotificationData data) {
        setVisibility(VISIBLE);
        binding.tvText.setText(data.getText());

        if (data.getType() != 11) {
            if (data.getType() == 9) {
                binding.btnAction.setVisibility(GONE);
                setConstraints();
                ImageLoader.with(context)
                        .load(data.getImageDrawable())
                        .apply(RequestOptions.circleCropTransform())
                        .into(binding.ivImage);
            } else if (data.getType() == 0) {
                binding.btnAction.setVisibility(GONE);
                setConstraints();
            } else if (data.getType() == 19) {
                binding.btnAction.setVisibility(VISIBLE);
                ImageLoader.with(context)
                        .load(data.getImageURL())
                        .apply(RequestOptions.circleCropTransform())
                        .into(binding.ivImage);
            }
        }
    }

    @NonNull
    public final View getNotification() {
        return notification;
    }

    /**
     * A null item throws NullPointerException here, before it reaches the queue.
     */
    public final void enqueue(DisplayNotificationData data) {
        Objects.requireNonNull(data);
        queue.add(data);
    }

    /**
     * Fills only the drawable slot, which setUI loads for type 9.
     */
    public final void showWithImage(String data, int type, Drawable drawable) {
        enqueue(new DisplayNotificationData(
                new SpannableStringBuilder(data), type, drawable, null, null));
    }

    /**
     * The asset's preview becomes the image URL, which setUI loads for type 19; a null asset
     * leaves both null.
     */
    public final void showWithAsset(String data, int type, Asset asset) {
        enqueue(new DisplayNotificationData(
                new SpannableStringBuilder(data), type, null, asset != null ? asset.getPreview() : null, asset));
    }

    /**
     * Unlike restartHideTimer, this does not cancel earlier posts, so two pending hides can both
     * run.
     */
    public final void scheduleHide(long delay) {
        handler.postDelayed(hideRunnable, delay);
    }
}
