/*
 * Editable text placed over a canvas in a RelativeLayout, where its left and top margins are its
 * position. Callers move, scale and rotate it through OverlayItem; marginX, marginY and textSize
 * keep the base values that scale multiplies. With font 1, the widget's own text color is set to 0
 * and onDraw paints each line as a filled glyph path plus a stroke in a contrasting color. A
 * TextWatcher snapshots the text before each change and hands focus back to previousView when the
 * field is emptied. It also shifts the view left as Hebrew letters are typed and back right on
 * deletion.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.solvonex.memasik.R;
import com.solvonex.memasik.view.drawing.CanvasView;

import java.util.ArrayList;
import java.util.List;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;
import app.api.mapper.DisplayUtils;
import app.api.mapper.MemeUtils;

import storage.AppPreferences;

public class OverlayEditText extends AppCompatEditText implements OverlayItem {
    Path textPath;
    Matrix scaleMatrix;
    public List items = new ArrayList();
    /**
     * Base text size in pixels for scale(); set by the constructor and scaleText, never by scale
     * itself.
     */
    float textSize;
    /**
     * Base position for scale(). Only the constructor and setPosition update it, so moves made by
     * setNewX, offsetX or setMargins are not included.
     */
    float marginX;
    float marginY;
    private Paint borderPaint;
    private Paint measurePaint;
    /**
     * Chosen text color; with font 1 it goes to textPaint instead of the widget's text color.
     */
    private int color;
    private boolean itemSelected;
    private float rotation;
    private int font;
    private Paint outlinePaint;
    private Paint textPaint;
    private NinePatchDrawable borderDrawable;
    private CanvasView canvasView;
    boolean editable;
    private AppPreferences settings;
    /**
     * Takes focus, with its cursor at the end, when this field is emptied by deletion.
     */
    public OverlayEditText previousView;
    private boolean easyMode;
    private boolean autoAlign;
    /**
     * Left and top stay 0; onDraw sets right and bottom to the view size before each use.
     */
    private RectF borderRect;
    private OverlayEditText nextView;
    RectF textBounds;

    public OverlayEditText(final Context context, CanvasView canvas, String text, float x, float y,
            boolean autoAlign, final float fontSize, final float maxX) {
        super(context);
        this.editable = true;
        // borderPaint must exist before initPaints, which configures it.
        this.borderPaint = new Paint();
        this.textPath = new Path();
        this.scaleMatrix = new Matrix();
        this.textBounds = new RectF();
        this.borderRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        this.textSize = this.getTextSize();
        this.initPaints();
        this.setBackground(null);
        // Wrap-content params with x and y as margins. Later methods cast getLayoutParams to
        // RelativeLayout.LayoutParams, so the params must stay of that type.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.setMargins((int) x, (int) y, 0, 0);
        this.setLayoutParams((ViewGroup.LayoutParams) lp);
        this.marginX = x;
        this.marginY = y;
        this.autoAlign = autoAlign;
        this.canvasView = canvas;
        // Unit 0 is pixels, so fontSize is a pixel size and becomes the scaling base.
        this.setTextSize(0, fontSize);
        this.textSize = fontSize;
        this.setText((CharSequence) text);
        this.setMinWidth((int) (DisplayUtils.getDensity() * 3.0f));
        // onCreateActionMode returning false stops the selection action mode from starting; with
        // the two calls below, this turns off the text selection UI.
        this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            public void onDestroyActionMode(final ActionMode mode) {
            }

            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }
        });
        this.setLongClickable(false);
        this.setTextIsSelectable(false);
        Log.d("o_O", "add listener");
        this.addTextChangedListener((TextWatcher) new TextWatcher() {
            // Set once a Hebrew letter is typed; cleared only when the text empties with autoAlign
            // on.
            boolean hebrew = false;
            private String previousText;

            public void afterTextChanged(final Editable s) {
                boolean easy = OverlayEditText.this.easyMode;
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
                // Snapshot of the text before the edit, compared with the new text in
                // onTextChanged.
                this.previousText = OverlayEditText.this.getText().toString();
            }

            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                Log.d("o_O", s.toString());
                // Logs only when the text is exactly one character long, e.g. the first letter
                // typed.
                if (!s.toString().isEmpty() && s.toString().length() <= 1) {
                    AnalyticsLogger.logEvent(context, "editor_text_write", "font", MemeUtils.getFontName(OverlayEditText.this.font));
                }
                // Handles a deletion that empties the field: when previousView is set, it is
                // re-enabled for editing and gets focus with the cursor at its end.
                if (s.length() == 0 && previousText.length() > 0) {
                    if (OverlayEditText.this.previousView != null) {
                        OverlayEditText.this.previousView.setEnableEdit(true);
                        OverlayEditText.this.previousView.requestFocus();
                        OverlayEditText.this.previousView.setSelection(OverlayEditText.this.previousView.getText().length());
                    } else if (s.length() > 0) {
                        OverlayEditText.this.setSelection(1);
                    }
                }
                if (s.length() > 0) {
                    // Removing the old text from the new leaves what was added, as long as the old
                    // text is intact in it, e.g. "ab" to "abc" gives "c".
                    final String d = s.toString().replace((CharSequence) this.previousText, (CharSequence) "");
                    if (d.length() == 1 && s.length() > this.previousText.length()) {
                        // Hebrew letters are written right to left, so the view is shifted left as they are typed
                        if (d.codePointAt(0) >= 1488 && d.codePointAt(0) <= 1514) {
                            this.hebrew = true;
                            OverlayEditText.this.offsetX(-OverlayEditText.this.measureText(d));
                            // For the first letter (previous text empty or a single space) with
                            // autoAlign on, the left margin becomes canvas width minus the
                            // letter's width minus 40. This mirrors the 40 used when the text
                            // empties.
                            if (OverlayEditText.this.autoAlign && (this.previousText.length() == 0 || this.previousText.equals((Object) " ")))
                                OverlayEditText.this.setNewX(OverlayEditText.this.canvasView.getWidth() - OverlayEditText.this.measureText(d) - 40);
                        }
                        // After Hebrew input, a typed space also grows the text leftward.
                        if (this.hebrew && d.equals((Object) " "))
                            OverlayEditText.this.offsetX(-OverlayEditText.this.measureText(d));
                    } else if (this.hebrew && this.previousText.length() > d.length()) {
                        // On deletion the old text isn't inside the new, so d is the new text and
                        // this yields the removed part. For example, "abc" to "ab" gives d "ab"
                        // and c "c", moving the view right by c's width.
                        final String c = this.previousText.replace((CharSequence) d, (CharSequence) "");
                        OverlayEditText.this.offsetX(OverlayEditText.this.measureText(c));
                    }
                } else if (OverlayEditText.this.autoAlign) {
                    // Empty text with autoAlign resets the left margin to 40 and clears the Hebrew
                    // state.
                    OverlayEditText.this.setNewX(40);
                    this.hebrew = false;
                }
            }
        });
    }

    private Rect getTextBounds() {
        // Measures with unspecified specs, i.e. the size the content wants without limits from a
        // parent.
        this.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        return new Rect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
    }

    private void drawOutlinedText(final Canvas canvas) {
        final Layout textLayout = this.getLayout();
        final String text = this.getText().toString();
        this.textPaint.setColor(this.color);
        this.textPaint.setTextSize(this.getTextSize());
        this.outlinePaint.setTextSize(this.getTextSize());
        // Outline width follows the text size, e.g. 48 px text gives a 2 px stroke.
        this.outlinePaint.setStrokeWidth(this.getTextSize() / 24.0f);
        this.outlinePaint.setColor(this.contrastColor(this.color));
        int lastLineEndIndex = 0;
        for (int line = 0; line < this.getLineCount(); ++line) {
            final int lineEndIndex = textLayout.getLineEnd(line);
            // Glyph path for this line's character range, with the baseline at 1.15 × size × (line
            // + 1), e.g. 55.2 and 110.4 for 48 px text.
            this.textPaint.getTextPath(text, lastLineEndIndex, lineEndIndex, 0.0f, this.getTextSize() * 1.15f + line * this.getTextSize() * 1.15f, this.textPath);
            lastLineEndIndex = lineEndIndex;
            this.textPath.computeBounds(this.textBounds, true);
            this.scaleMatrix.setScale(1.0f, 1.0f, 0.0f, 0.0f);
            this.textPath.transform(this.scaleMatrix);
            if (!this.getText().toString().equals((Object) "")) {
                // Fill first, then stroke, so the outline sits on top of the fill.
                canvas.drawPath(this.textPath, this.textPaint);
                canvas.drawPath(this.textPath, this.outlinePaint);
            }
        }
    }

    private void initPaints() {
        this.settings = new AppPreferences(this.getContext());
        this.measure(0, 0);
        this.setPadding(0, 0, DisplayUtils.dpToPixelsInt(3.0f), 0);
        this.setInputType(655505);
        this.setTextColor(0);
        // setFont runs while color is still unset, so setColor follows to apply the saved color
        // according to the font.
        this.setFont(this.settings.getFont());
        this.setColor(this.settings.getFontColor());
        this.outlinePaint = new Paint();
        // Sizes set here are provisional; drawOutlinedText resets them from getTextSize on every
        // draw.
        this.outlinePaint.setTextSize(this.getTextSize());
        this.outlinePaint.setColor(-16777216);
        this.outlinePaint.setTypeface(Typeface.createFromAsset(this.getContext().getResources().getAssets(), "impact.ttf"));
        this.outlinePaint.setStrokeWidth(4.0f);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.outlinePaint.setAntiAlias(true);
        this.textPaint = new Paint();
        this.textPaint.setTextSize(this.getTextSize());
        this.textPaint.setColor(-1);
        this.textPaint.setTypeface(Typeface.createFromAsset(this.getContext().getResources().getAssets(), "impact.ttf"));
        this.borderPaint.setColor(this.getResources().getColor(R.color.new_accent_color));
        this.borderPaint.setStrokeWidth(DisplayUtils.getDensity() * 2.5f);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeJoin(Paint.Join.ROUND);
        this.borderPaint.setStrokeCap(Paint.Cap.ROUND);
        (this.measurePaint = (Paint) new TextPaint()).setStrokeCap(Paint.Cap.ROUND);
        this.measurePaint.setFlags(1);
        this.measurePaint.setTextSize(this.getTextSize());
        this.borderDrawable = (NinePatchDrawable) this.getResources().getDrawable(R.drawable.editor_border);
    }

    @Override
    public void deselect() {
    }

    @Override
    public void rotate(final float r) {
        this.rotation += r;
        this.setRotation(this.rotation);
    }

    @Override
    public void setPosition(final float x, final float y) {
        // A manual move turns easy mode off, and the stored margins become the base for scale().
        this.marginX = x;
        this.marginY = y;
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        lp.setMargins((int) x, (int) y, lp.rightMargin, lp.bottomMargin);
        this.setLayoutParams((ViewGroup.LayoutParams)lp);
        this.easyMode = false;
    }

    @Override
    public void scale(final float scale) {
        // Not cumulative: each call multiplies the stored base, so scale(2) then scale(3) leaves
        // 3× the base size and margins, not 6×.
        this.setTextSize(0, this.textSize * scale);
        this.setMargins(this.marginX * scale, this.marginY * scale);
        this.invalidate();
    }

    @Override
    public void scaleText(final float textScale) {
        // Cumulative and rebases: 40 px with scaleText(1.5) becomes 60 px, and 60 is the new base
        // for scale().
        this.setTextSize(0, this.getTextSize() * textScale);
        this.textSize = this.getTextSize();
        this.invalidate();
    }

    public void setNewX(final int newX) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        lp.setMargins(newX, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        this.setLayoutParams((ViewGroup.LayoutParams)lp);
    }

    /**
     * Shifts the current left margin by x pixels, with negative values moving left; marginX is not
     * updated.
     */
    public void offsetX(final int x) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        lp.setMargins(lp.leftMargin + x, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        this.setLayoutParams((ViewGroup.LayoutParams)lp);
    }

    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // super.onDraw runs first, then font 1 adds the path-drawn text over it.
        if (this.font == 1) {
            this.drawOutlinedText(canvas);
        }
        if (this.itemSelected && !this.getText().toString().equals((Object) "")) {
            // The border spans the whole view and is drawn only for a selected, non-empty field.
            this.borderRect.right = (float) this.getWidth();
            this.borderRect.bottom = (float) this.getHeight();
            canvas.drawRect(this.borderRect, this.borderPaint);
        }
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports 4 dp more width than the superclass measured, keeping its height.
        this.setMeasuredDimension(this.getMeasuredWidth() + DisplayUtils.dpToPixelsInt(4.0f), this.getMeasuredHeight());
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // When editable, exceptions from the superclass's touch handling are printed and the event
        // still counts as consumed. When not editable, every touch is consumed without editing.
        if (this.editable) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    public void setMargins(final float mX, final float mY) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        lp.setMargins((int) mX, (int) mY, lp.rightMargin, lp.bottomMargin);
        this.setLayoutParams((ViewGroup.LayoutParams)lp);
    }

    public void setColor(final int c) {
        this.color = c;
        // With font 1 the widget's own text color stays 0, and color is only used by
        // drawOutlinedText.
        if (this.font != 1) {
            this.setTextColor(c);
        } else {
            this.setTextColor(0);
        }
        this.invalidate();
    }

    public void setEnableEdit(final boolean editable) {
        this.editable = editable;
        this.setCursorVisible(editable);
    }

    public void setFont(final int font) {
        this.font = font;
        this.setTypeface(ResourcesCompat.getFont(this.getContext(), AppResources.getFontResource(font)));
        // Same split as setColor: font 1 draws text itself, other fonts use the widget's color.
        if (font == 1) {
            this.setTextColor(0);
        } else {
            this.setTextColor(this.color);
        }
        this.invalidate();
    }

    @Override
    public void setItemSelected(final boolean isSelected) {
        this.itemSelected = isSelected;
        this.invalidate();
    }

    /**
     * Maps eight listed colors to -1 and every other color to -16777216, for the outline in
     * drawOutlinedText.
     */
    private int contrastColor(final int color) {
        switch (color) {
            case -16777216:
            case -14923223:
            case -12627531:
            case -10596272:
            case -10011721:
            case -9211021:
            case -6724552:
            case -54125:
                return -1;
            default:
                return -16777216;
        }
    }

    public static int measureWidth(final Paint paint, final String text) {
        return (int) paint.measureText(text);
    }

    private int measureText(final String string1) {
        // Measures with the widget's own paint, so its current typeface and size apply.
        return measureWidth(this.getPaint(), string1);
    }

    public int getFont() {
        return this.font;
    }

    public OverlayEditText getNextView() {
        return this.nextView;
    }

    public int getPositionY() {
        // Reads the live margins, which include setNewX and offsetX moves that marginX and marginY
        // miss.
        return ((RelativeLayout.LayoutParams) this.getLayoutParams()).topMargin;
    }

    public int getPositionX() {
        return ((RelativeLayout.LayoutParams) this.getLayoutParams()).leftMargin;
    }

    public void setEasyMode(final boolean enable) {
        this.easyMode = enable;
    }
}
