package app.api.mapper;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public StyledTypefaceSpan(String str, Typeface typeface2) {
        super(str);
        this.typeface = typeface2;
    }

    private static void applyTypeface(Paint paint, Typeface typeface2) {
        int i;
        Typeface typeface3 = paint.getTypeface();
        if (typeface3 == null) {
            i = 0;
        } else {
            i = typeface3.getStyle();
        }
        // These are style bits the paint had but the new typeface lacks, so they are faked. Paint
        // BOLD_ITALIC (3) with a NORMAL typeface (0) gives 3: fake bold plus a -0.25 skew.
        int style = (~typeface2.getStyle()) & i;
        if ((style & 1) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((style & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface2);
    }

    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }
}
