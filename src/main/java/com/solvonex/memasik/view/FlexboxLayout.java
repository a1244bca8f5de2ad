/*
 * Sizes and places two children, a text view and an icon view found by ids from XML attributes, so
 * the icon sits after the end of the text when there is room and drops to a row below otherwise.
 * The constructor reads the ids, onAttachedToWindow resolves them to views, and onMeasure derives
 * the container size from the children's measured sizes and the width of the last text line.
 * onLayout then pins the text to the top-left and the icon to the bottom-right inside the padding.
 * Until both views are found, measuring and layout are left to RelativeLayout.
 */
package com.solvonex.memasik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.attr.StyleableAttrIds;

public class FlexboxLayout extends RelativeLayout {
    private TextView textView;
    private View iconView;

    /**
     * Child width and height including margins, refreshed on each measure pass with both views
     * present; onLayout reads iconSpace and iconHeight.
     */
    private int iconSpace;
    private int textSpace;
    private int iconHeight;
    private int textHeight;

    private LayoutParams iconParams;
    private LayoutParams textParams;
    private TypedArray attributes;
    private int textViewId = -1;
    private int iconViewId = -1;

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The ids are read here and looked up at attach, because the child views named by these
        // attributes are inflated after the constructor runs.
        attributes = context.obtainStyledAttributes(attrs, StyleableAttrIds.flexboxLayoutAttrs, 0, 0);
        try {
            textViewId = attributes.getResourceId(12, -1);
            iconViewId = attributes.getResourceId(13, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even if reading fails, so the TypedArray is always recycled.
            attributes.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            textView = findViewById(textViewId);
            iconView = findViewById(iconViewId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(textView != null && iconView != null) {
            // The text keeps its current size and starts at the padding's top-left corner.
            textView.layout(getPaddingLeft(), getPaddingTop(), textView.getWidth() + getPaddingLeft(), textView.getHeight() + getPaddingTop());
            // The icon is anchored to the bottom-right inside the padding, e.g. width 300, right
            // padding 10, iconSpace 40 gives left 250 and right 290.
            iconView.layout(r - l - iconSpace - getPaddingRight(), b - t - getPaddingBottom() - iconHeight, r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Running super first gives both children measured sizes and the text a line layout to
        // read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A zero width spec leaves RelativeLayout's measurement as the result.
        if(textView != null && iconView != null && desiredWidth > 0) {
            int availableWidth = desiredWidth - getPaddingLeft() - getPaddingRight();
            int availableHeight = desiredHeight - getPaddingTop() - getPaddingBottom();

            textParams = (LayoutParams) textView.getLayoutParams();
            textSpace = textView.getMeasuredWidth() + textParams.leftMargin + textParams.rightMargin;
            textHeight = textView.getMeasuredHeight() + textParams.topMargin + textParams.bottomMargin;

            iconParams = (LayoutParams) iconView.getLayoutParams();
            iconSpace = iconView.getMeasuredWidth() + iconParams.leftMargin + iconParams.rightMargin;
            iconHeight = iconView.getMeasuredHeight() + iconParams.topMargin + iconParams.bottomMargin;

            // plus is the width needed to put the icon after the last text line: icon width with
            // margins plus that line's width.
            float plus = iconSpace;
            int lineCount = textView.getLineCount();
            if(lineCount > 0) {
                plus += textView.getLayout().getLineWidth(lineCount - 1);
            }

            // The icon stays beside the last text line when it fits, otherwise it gets its own row below
            int measuredWidth;
            int measuredHeight = getPaddingTop() + getPaddingBottom();
            if(lineCount > 1 && !(plus >= textView.getMeasuredWidth())) {
                measuredWidth = getPaddingLeft() + getPaddingRight() + textSpace;
                measuredHeight += textHeight;
            } else {
                // Multi-line text whose last line plus icon reaches the available width gets an
                // extra row under it for the icon.
                if(lineCount > 1 && plus >= availableWidth){
                    measuredWidth = getPaddingLeft() + getPaddingRight() + textSpace;
                    measuredHeight += textHeight + iconHeight;
                } else {
                    // A single line drops the icon below when text and icon together reach the
                    // available width, e.g. 180 + 40 = 220 >= 200.
                    if (lineCount == 1 && (textSpace + iconSpace) >= availableWidth){
                        measuredWidth = getPaddingLeft() + getPaddingRight() + textView.getMeasuredWidth();
                        measuredHeight += textHeight + iconHeight;
                    } else {
                        // Remaining cases, including zero lines and multi-line text whose last
                        // line plus icon falls between the text width and the available width, put
                        // the icon beside the text on one row.
                        measuredWidth = getPaddingLeft() + getPaddingRight() + (textSpace + iconSpace);
                        measuredHeight += textHeight;
                    }
                }
            }

            int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
            int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

            setMeasuredDimension(measuredWidth, measuredHeight);
            // The second pass re-measures the children inside the exact computed size; with
            // EXACTLY specs it arrives at the same dimensions set just before.
            super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
        }
    }
}
