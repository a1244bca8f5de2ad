package app.ui.attr;

import com.solvonex.memasik.R;

/** Styleable attribute arrays of the app's custom views (declared in res/values/attrs.xml). */
public final class StyleableAttrIds {
    /** Index 12 is the text view's id, index 13 the icon view's id (app:textViewId, app:iconViewId). */
    public static final int[] flexboxLayoutAttrs = R.styleable.FlexboxLayout;

    private StyleableAttrIds() {
    }
}
