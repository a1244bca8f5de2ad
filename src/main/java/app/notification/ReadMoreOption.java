/*
 * Cuts a long text to a character or line limit with a clickable "more" label, and shows it whole
 * with a "less" label; each label's span swaps one form for the other. Character mode cuts at
 * once. Line mode sets the full text, waits for the layout pass with post, and cuts at the last
 * allowed line. ReadMoreOption keeps the Builder itself, not a copy, so every option is read from
 * it at use.
 */
package app.notification;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.mapper.AnalyticsLogger;

/**
 * Shows a long post text cut to a few lines (or characters) with a "more" label, and the whole
 * text with a "less" label once expanded. @mentions in the text are clickable.
 */
public class ReadMoreOption {
    public static final int TYPE_LINE = 1;
    public static final int TYPE_CHARACTER = 2;
    private static final Pattern MENTION = Pattern.compile("@[\\w.]+");

    private final Builder options;

    private ReadMoreOption(Builder options) {
        this.options = options;
    }

    /** Shows the text shortened, if it is longer than the limit, with the "more" label after it. */
    public void addReadMoreTo(final TextView textView, final String text) {
        // ClickableSpans get taps only with LinkMovementMethod set on the TextView.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (options.lengthType == TYPE_CHARACTER) {
            // Only strictly longer text is cut; with the default limit of 100, a 100-character
            // text is shown whole.
            if (text.length() > options.length) {
                showShortened(textView, text, options.length);
            } else {
                textView.setText(withMentions(text));
            }
            return;
        }
        // The full text is set first so the TextView can lay it out; the posted check runs after
        // layout, and if there is still no layout nothing is cut.
        textView.setText(withMentions(text));
        textView.post(() -> {
            Layout layout = textView.getLayout();
            if (layout != null && layout.getLineCount() > options.length) {
                // The offset just past the last allowed line. Example: a limit of 3 lines ending
                // at offset 120 and the label "read more" (9 characters) keep 120 - 9 - 4 = 107
                // characters, leaving room for "... " and the label; max stops a negative cut.
                int end = layout.getLineEnd(options.length - 1);
                showShortened(textView, text, Math.max(0, end - options.moreLabel.length() - 4));
            }
        });
    }

    /** Shows the whole text with the "less" label after it. */
    public void addExpandedTo(final TextView textView, final String text) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder builder = withMentions(text);
        builder.append(" ");
        // Tapping "less" runs addReadMoreTo again, so in line mode the cut is measured anew.
        appendLabel(builder, options.lessLabel, options.lessLabelColor, () -> {
            animate(textView);
            addReadMoreTo(textView, text);
            if (options.expandListener != null) options.expandListener.onCollapse();
        });
        textView.setText(builder);
    }

    private void showShortened(final TextView textView, final String text, int length) {
        // The cut part is trimmed so "... " follows the last word; mentions are searched only in
        // the cut part, and a mention split by the cut still matches its first half.
        SpannableStringBuilder builder = withMentions(text.substring(0, length).trim());
        builder.append("... ");
        appendLabel(builder, options.moreLabel, options.moreLabelColor, () -> {
            // With no source set, String.valueOf gives the text "null".
            AnalyticsLogger.logEvent(options.context, "read_more_click", "source", String.valueOf(options.source));
            animate(textView);
            addExpandedTo(textView, text);
            if (options.expandListener != null) options.expandListener.onExpand();
        });
        textView.setText(builder);
    }

    private void animate(TextView textView) {
        // beginDelayedTransition animates the layout change of the next frame, so it must run
        // before the new text is set.
        if (options.expandAnimation && textView.getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) textView.getParent());
        }
    }

    private void appendLabel(SpannableStringBuilder builder, String label, final int color, final Runnable onClick) {
        // The start is taken before the label is appended, so the span covers exactly the label's
        // characters.
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // The label's own colour replaces the default link colour.
                paint.setColor(color);
                paint.setUnderlineText(options.labelUnderLine);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private SpannableStringBuilder withMentions(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Without a listener no mention spans are added.
        if (options.mentionClickListener == null) return builder;
        Matcher matcher = MENTION.matcher(text);
        while (matcher.find()) {
            final String mention = matcher.group();
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    options.mentionClickListener.onMentionClick(mention);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public interface MentionClickListener {
        void onMentionClick(String mention);
    }

    /**
     * Defaults: a 100-character limit, "read more" and "read less", one colour for both labels, no
     * underline, no animation.
     */
    public static class Builder {
        private final Context context;
        private int length = 100;
        private int lengthType = TYPE_CHARACTER;
        private String moreLabel = "read more";
        private String lessLabel = "read less";
        private int moreLabelColor = 0xFF888888;
        private int lessLabelColor = 0xFF888888;
        private boolean labelUnderLine;
        private boolean expandAnimation;
        private String source;
        private MentionClickListener mentionClickListener;
        private ExpandListener expandListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The limit, in lines (TYPE_LINE) or characters (TYPE_CHARACTER). */
        public Builder textLength(int length, int lengthType) {
            this.length = length;
            this.lengthType = lengthType;
            return this;
        }

        public Builder moreLabel(String moreLabel) {
            this.moreLabel = moreLabel;
            return this;
        }

        public Builder lessLabel(String lessLabel) {
            this.lessLabel = lessLabel;
            return this;
        }

        public Builder moreLabelColor(int color) {
            this.moreLabelColor = color;
            return this;
        }

        public Builder lessLabelColor(int color) {
            this.lessLabelColor = color;
            return this;
        }

        public Builder labelUnderLine(boolean underline) {
            this.labelUnderLine = underline;
            return this;
        }

        public Builder expandAnimation(boolean animate) {
            this.expandAnimation = animate;
            return this;
        }

        /** Where the text is shown, for the analytics of the "more" taps. */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder mentionClickListener(MentionClickListener listener) {
            this.mentionClickListener = listener;
            return this;
        }

        public Builder expandListener(ExpandListener listener) {
            this.expandListener = listener;
            return this;
        }

        public ReadMoreOption build() {
            return new ReadMoreOption(this);
        }

        /**
         * onExpand runs after the whole text is shown, onCollapse after it is cut again.
         */
        public interface ExpandListener {
            void onCollapse();

            void onExpand();
        }
    }
}
