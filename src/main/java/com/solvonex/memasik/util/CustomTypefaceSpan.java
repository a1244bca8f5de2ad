/*
 * Forces a given Typeface onto text paint for both measuring and drawing. When the paint's
 * previous style had bold or italic that the new typeface lacks, applyTypeface simulates them with
 * fake bold and skew. A null previous typeface counts as plain style.
 */
package com.solvonex.memasik.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface givenTypeface) {
        super(family);
        typeface = givenTypeface;
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null){
            oldStyle = 0;
        }else{
            oldStyle = old.getStyle();
        }

        // Keeps only styles the old paint had but the new typeface lacks, e.g. old BOLD_ITALIC
        // with a plain typeface leaves both bits set, so both get faked.
        int fake = oldStyle & ~typeface.getStyle();
        if((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

}
