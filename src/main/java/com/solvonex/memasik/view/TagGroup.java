/*
 * Shows a list of PostTag items as "#phrase" chips inside a ChipGroup, with a fixed-width toggle
 * chip that switches between a collapsed single row and the full list. set replaces the tag list,
 * and setExpanded and width changes in onSizeChanged also trigger a rebuild; each goes through
 * refresh to layoutTags, which posts a pass that removes every child and rebuilds it. The pass
 * reads the tags stack, the expanded flag and the group's measured width, and tracks the remaining
 * row space in remainingWidth.
 */
package com.solvonex.memasik.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.ChipGroup;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.PostTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TagGroup extends ChipGroup {

    private int tagSpacingHorizontal;
    private int tagSpacingVertical;
    private int minTagWidth;
    private int tagHeight;
    /**
     * Row space still free during a collapsed layout pass; reset to the full measured width at the
     * start of every pass.
     */
    private int remainingWidth;

    private ArrayList tagViews;
    /**
     * Used only as an indexed list; set keeps the caller's order.
     */
    private Stack<PostTag> tags;
    /**
     * Defaults to false, so a new group starts collapsed.
     */
    private boolean expanded;

    private Drawable moreIcon;
    private Drawable lessIcon;

    public interface OnTagClickListener {
    }

    public TagGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The cast truncates, e.g. 34 dp at density 2.75 is 93.5 and becomes 93 px.
     */
    public int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density);
    }

    private void init(Context context) {
        tagViews = new ArrayList<>();
        tags = new Stack<>();

        tagSpacingHorizontal = getResources().getDimensionPixelSize(R.dimen.tag_width_spacing);
        tagSpacingVertical = getResources().getDimensionPixelSize(R.dimen.tag_height_spacing);
        minTagWidth = getResources().getDimensionPixelSize(R.dimen.tag_min_width);
        tagHeight = getResources().getDimensionPixelSize(R.dimen.tag_height);

        moreIcon = ContextCompat.getDrawable(context, R.drawable.more_tags);
        lessIcon = ContextCompat.getDrawable(context, R.drawable.less_tags);

        // Applied to the ChipGroup so getChipSpacingHorizontal in the width math returns these
        // resource values.
        setChipSpacingHorizontal(tagSpacingHorizontal);
        setChipSpacingVertical(tagSpacingVertical);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only width decides how many tags fit, so a height-only change, such as one caused by a
        // rebuild adding rows, does not post another rebuild.
        if(oldw != w) {
            refresh();
        }
    }

   public void setOnTagClickListener(OnTagClickListener listener) {
   }

   public void setExpanded(boolean expanded) {
        // Rebuilds only when the value actually changes.
        if(expanded != this.expanded) {
            this.expanded = expanded;
            refresh();
        }
   }

   public boolean isExpanded() {
        return expanded;
   }

    private void onToggleClicked(View v) {
        setExpanded(!expanded);
    }

    private void onTagClicked(PostTag tag, View v) {
    }

    public final TextView createTagView() {
        // Inflated without a parent, so layout params are set here with the height fixed to
        // tagHeight.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.item_tag, null, false);

        if(view == null) {
            return null;
        }

        TextView tv = (TextView) view;

        tv.setLayoutParams(new ChipGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                tagHeight
        ));

        return tv;
    }

    public final TextView createToggleChip() {
        TextView view = createTagView();

        view.setBackgroundResource(R.drawable.tag_selector);
        view.setText("");

        Drawable drawable = isExpanded() ? lessIcon : moreIcon;

        // Fixed width, measured EXACTLY below so getMeasuredWidth is valid before the chip is
        // attached, which layoutTags needs for toggleWidth.
        view.getLayoutParams().width = dpToPx(getContext(), 34);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        view.setOnClickListener(TagGroup.this::onToggleClicked);

        view.measure(
            MeasureSpec.makeMeasureSpec(dpToPx(getContext(), 34), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        return view;
    }

    public final TextView createTagChip(PostTag tag) {
        TextView view = createTagView();

        view.setBackgroundResource(R.drawable.tag_selector);
        view.setText("#" + tag.getTagPhrase());
        view.setGravity(4);
        view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setEllipsize(TextUtils.TruncateAt.END);

        view.setOnClickListener(v -> onTagClicked(tag, v));

        // Unspecified specs give the chip's full natural width, which layoutTags compares with the
        // remaining row space.
        view.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        return view;
    }

    public void set(final List<PostTag> tagList) {
        tags.clear();
        // A null or empty list leaves no tags, and the rebuilt group stays empty.
        if(tagList != null && !tagList.isEmpty())
            tags.addAll(tagList);
        refresh();
    }

    public final void refresh() {
        layoutTags();
    }

    public final void layoutTags() {
        // Deferred so getMeasuredWidth is read after the call; a group not yet measured reports 0,
        // and a collapsed pass then shows only the toggle.
        post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                tagViews.clear();

                View maybeToggle = createToggleChip();

                int maxWidth = getMeasuredWidth();
                // Each chip's cost includes one horizontal spacing.
                int toggleWidth = maybeToggle.getMeasuredWidth() + getChipSpacingHorizontal();

                remainingWidth = maxWidth;

                int totalTags = tags.size();
                for(int i = 0; i < totalTags; ++i) {
                    PostTag currTag = tags.get(i);
                    TextView tagView = createTagChip(currTag);
                    tagViews.add(tagView);

                    int width = tagView.getMeasuredWidth() + getChipSpacingHorizontal();

                    if(!isExpanded()) {
                        // Collapsed: stop once the next tag (plus the toggle, unless it is the last one) no longer fits
                        boolean isLastTag = i == totalTags - 1;
                        // Example: maxWidth 500, spacing 8, toggle 68 gives toggleWidth 76; a
                        // 192-wide tag costs 200 and 500-200-76 is 224, so it is added and 300
                        // remains; a following 292-wide non-last tag costs 300 and 300-300-76 is
                        // -76, so the row is cut here.
                        if((!isLastTag && (remainingWidth - width) - toggleWidth <= 0) || (isLastTag && (remainingWidth - width) <= 0)) {
                            int tagWidth = (remainingWidth - toggleWidth - getChipSpacingHorizontal());

                            // With the numbers above tagWidth is 300-76-8 = 216; the tag is shrunk
                            // and ellipsized to that only if it reaches minTagWidth, otherwise it
                            // is dropped and only the toggle follows.
                            if(tagWidth >= minTagWidth) {
                                tagView.getLayoutParams().width = tagWidth;
                                tagView.setWidth(tagWidth);
                                addView(tagView);
                            }
                            addView(maybeToggle);
                            break;
                        }
                        addView(tagView);
                        remainingWidth -= width;
                    }
                    else {
                        addView(tagView);
                    }
                }

                // Sums attached chips with one spacing each; in expanded mode this appends the
                // toggle when all tags exceed one row, while a collapsed cut already attached it,
                // so needsToggle stops a second add.
                int cumulativeWidth = 0;
                for(int i = 0; i < getChildCount(); ++i) {
                    cumulativeWidth += getChildAt(i).getMeasuredWidth() + getChipSpacingHorizontal();
                }
                boolean exceedsWidth = cumulativeWidth > maxWidth;
                boolean needsToggle = maybeToggle.getParent() != null;

                if(exceedsWidth && !needsToggle) {
                    addView(maybeToggle);
                }
            }
        });
    }

}
