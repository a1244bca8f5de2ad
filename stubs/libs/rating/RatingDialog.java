// Stand-in for an in-app rating dialog library (not served). A plain dialog: a title, a row of stars, and
// positive/negative buttons. A rating is reported with whether it reaches the threshold (3 stars);
// below it, the positive button sends the text typed in the feedback field.
package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

public class RatingDialog {
    private static final float THRESHOLD = 3f;
    private final AlertDialog dialog;

    private RatingDialog(Builder b) {
        LinearLayout root = new LinearLayout(b.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(b.activity);
        title.setText(b.title);
        if (b.titleColorRes != 0) title.setTextColor(ContextCompat.getColor(b.activity, b.titleColorRes));
        root.addView(title);
        RatingBar stars = new RatingBar(b.activity);
        stars.setNumStars(b.starCount);
        stars.setStepSize(1f);
        stars.setRating(b.initialRating);
        root.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText feedback = new EditText(b.activity);
        if (b.textColorRes != 0) feedback.setTextColor(ContextCompat.getColor(b.activity, b.textColorRes));
        root.addView(feedback);
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser && b.ratingListener != null) {
                b.ratingListener.onRatingSelected(rating, rating >= THRESHOLD);
            }
        });
        dialog = new AlertDialog.Builder(b.activity)
                .setView(root)
                .setPositiveButton(b.positiveText, (d, which) -> {
                    if (stars.getRating() < THRESHOLD && b.feedbackListener != null) {
                        b.feedbackListener.onFormSubmitted(feedback.getText().toString());
                    }
                })
                .setNegativeButton(b.negativeText, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface RatingChangedListener {
        void onRatingSelected(float rating, boolean thresholdCleared);
    }

    public interface FeedbackListener {
        void onFormSubmitted(String feedback);
    }

    public static class Builder {
        private final Activity activity;
        private float initialRating;
        private int starCount = 5;
        private RatingChangedListener ratingListener;
        private FeedbackListener feedbackListener;
        private String title;
        private int titleColorRes;
        private int textColorRes;
        private String positiveText = "OK";
        private String negativeText = "Cancel";

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setInitialRating(float rating) {
            this.initialRating = rating;
            return this;
        }

        public Builder setStarCount(int count) {
            this.starCount = count;
            return this;
        }

        public Builder setOnRatingChanged(RatingChangedListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder setOnFeedback(FeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** A colour resource id. */
        public Builder setTitleColor(int colorRes) {
            this.titleColorRes = colorRes;
            return this;
        }

        /** A colour resource id. */
        public Builder setTextColor(int colorRes) {
            this.textColorRes = colorRes;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
