/*
 * A text span that draws and measures its text with a given Typeface. When the paint's current
 * style asks for bold or italic that the new typeface lacks, the span fakes that style. Drawing
 * and measuring use the same logic, so measured widths match the rendered text.
 */
package app.api.mapper;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public StyledTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        int oldStyle;
        Typeface oldTypeface = paint.getTypeface();
        if (oldTypeface == null) {
            oldStyle = 0;
        } else {
            oldStyle = oldTypeface.getStyle();
        }
        // Keeps the style bits set in the old style but missing from the new typeface. Old
        // BOLD_ITALIC (3) with new NORMAL (0) fakes both; with new BOLD (1) the result is 2, so
        // only italic is faked, through a -0.25 skew.
        int fakeStyle = (~typeface.getStyle()) & oldStyle;
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }

    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }
}
