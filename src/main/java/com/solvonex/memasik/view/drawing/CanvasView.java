/*
 * Hosts movable text and sticker items over a background bitmap and turns touches into selecting,
 * dragging, scaling, rotating and tapping. dispatchTouchEvent feeds every event to a scale
 * detector, a rotation detector, a ViewDragHelper and a double-tap detector, then works out taps
 * itself from press time and distance. Each of these acts on the top of selectionStack, which
 * holds the most recently selected item or the canvas itself. Edits are recorded as HistoryEntry
 * objects that commitHistory applies. A self-reposting 5 ms runnable redraws while the
 * invalidating flag is on. A watermark is drawn in the bottom-right corner, and taps on it go to
 * the listener.
 */
package com.solvonex.memasik.view.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.fragment.DrawScreenView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.picture.BackgroundPicture;
import model.WordBuilder;

import app.api.mapper.DisplayUtils;
import app.api.mapper.KeyboardUtils;
import app.api.mapper.ObjectStack;
import app.api.mapper.RotationGestureDetector;
import app.api.mapper.TranslateAnimationBuilder;

import app.editor.OverlayEditText;
import app.editor.OverlayItem;
import app.editor.StickerView;

import storage.AppPreferences;

import app.api.mapper.AnimationListenerAdapter;
import anim.HistoryEntry;

/**
 * The view registers itself with its RotationGestureDetector, so rotation gestures arrive through
 * onRotation.
 */
public class CanvasView extends RelativeLayout implements RotationGestureDetector.RotationListener {
    /**
     * Edit modes kept in editMode. MODE_NULL turns off dragging and double-tap. MODE_ROTATE turns
     * off scaling and double-tap. MODE_TEXT makes a tap on empty space create a new text item.
     */
    public static final int MODE_SELECTION = 1;
    public static final int MODE_ROTATE = 2;
    public static final int MODE_NULL = 4;
    public static final int MODE_TEXT = 6;
    private final int defaultSize = 150;
    protected CanvasListener listener;
    protected androidx.customview.widget.ViewDragHelper dragHelper;
    /**
     * Starts as MODE_NULL, so items can't be dragged until setMode or setState changes it.
     */
    protected int editMode = MODE_NULL;
    private ScaleGestureDetector scaleDetector;
    /**
     * Running product of every scale factor seen. ScaleListener only uses its ratio to the
     * previous value.
     */
    private float zoom = 1.0f;
    private GestureDetector gestureDetector;
    protected RotationGestureDetector touchHelper;
    /**
     * Press time and position from ACTION_DOWN; ACTION_UP uses them to tell taps from drags.
     */
    private long touchDownTime;
    private float touchDownX,touchDownY;
    private float currentX,currentY;
    private float deltaX,deltaY;
    private float currentRatio;
    /**
     * Copied from the scale detector at the end of every touch event; while true, drag capture and
     * position updates are skipped.
     */
    private boolean scaleInProgress = false;
    private boolean backgroundSet = false;
    /**
     * When true, refresh() skips its redraw.
     */
    private boolean rewarded;

    /**
     * Called by enterTextMode so every text item takes edits, not just the one that gets focus.
     */
    private void enableAllTextEdit() {
        for(int i = 0;i < getChildCount(); i++){
            if ((getChildAt(i)) instanceof OverlayEditText){
                ((OverlayEditText) getChildAt(i)).setEnableEdit(true);
            }
        }
    }

    /**
     * onRotation asks isBaseFeatureEnabled() before it lets a text item rotate.
     */
    private AppPreferences textEditHelper;
    /**
     * 12 dp in pixels, added to each text's top margin when getWords maps positions.
     */
    private int textOffset;
    /**
     * While false, resetHistory, recordState and recordAllTexts do nothing. The constructor and
     * initialize both set it to false.
     */
    protected boolean historyEnabled;

    /**
     * Counterpart of animateToTop: puts the top margin back to topMargin, zeroes the bottom
     * margin, then plays a 300 ms translation built from the gap between 10 dp and topMargin. The
     * listener gets the animation callbacks.
     */
    public void animateWithListener(AnimationListenerAdapter listener){
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
        params.setMargins(params.leftMargin,topMargin,params.rightMargin, 0);
        this.setLayoutParams(params);
        Animation a = new TranslateAnimationBuilder().setFromY(0, DisplayUtils.dpToPixelsInt(10f) - topMargin).build();
        a.setDuration(300);
        a.setAnimationListener(listener);
        this.startAnimation(a);
    }

    /**
     * Places the canvas below the app bar. It is tied to the parent's start, end and bottom (0 is
     * the parent id), and a vertical bias of 0 pins it to the top of that space.
     */
    private ConstraintLayout.LayoutParams createLayoutParams(int width, int height){
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width,height);
        params.topToBottom = R.id.app_bar;
        params.startToStart = 0;
        params.endToEnd = 0;
        params.bottomToBottom = 0;
        params.verticalBias = 0f;
        return params;
    }
    /**
     * Uses strict comparisons, so an item touching an edge of parent, or parent itself, never
     * counts as inside.
     */
    private boolean isWithin(View parent,View child){
        return child.getX() > parent.getX() && child.getY() > parent.getY()
                && child.getX() + child.getWidth() < parent.getX() + parent.getWidth()
                && child.getY() + child.getHeight() < parent.getY() + parent.getHeight();
    }

    /**
     * Strict bounds check in the parent's coordinates; getX and getY include any translation.
     */
    public static boolean containsPoint(View v,float touchX,float touchY) {
      return v.getX() < touchX && touchX < v.getX() + v.getWidth()
              && v.getY() < touchY && touchY < v.getY() + v.getHeight();
    }

    /**
     * Shows a sticker that addItem hid, plays its entry animation, and only when that ends starts
     * a fresh history for it.
     */
    private void animateIn(StickerView stickerView){
        stickerView.setVisibility(VISIBLE);
        Animation a = HistoryEntry.createAnimation(5f,0f,500);
        a.setAnimationListener(new AnimationListenerAdapter(){
            @Override
            public void onAnimationEnd(Animation animation) {
                resetHistory(stickerView);
            }
        });
        stickerView.startAnimation(a);
    }

    /**
     * Used with a 100 ms delay from onTap, after the new text view has been added.
     */
    private static void focusTextView(OverlayEditText view) {
        KeyboardUtils.showSoftInput(view);
        view.requestFocus();
    }

    /**
     * The touch point is cut to whole pixels; true only when no child's bounds contain it.
     */
    private boolean isEmptyAt(float x, float y) {
        for(int i = 0;i < this.getChildCount(); i++) {
            if (dragHelper.isViewUnder(this.getChildAt(i), (int) x, (int) y)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Contained items are collected first because bringToFront reorders the children and would
     * shift the indices mid-loop. Each raised item then raises its own contained items in turn;
     * the strict test in isWithin keeps an item from matching itself.
     */
    private void raiseContained(View parent){
        ArrayList<View> containedItems = new ArrayList<>();
        int childCount = getChildCount();
        for (int i= 0;i < childCount;i++){
            View v = getChildAt(i);
            if (isWithin(parent,v)){
                containedItems.add(v);
            }
        }
        for (View containedItem : containedItems){
            containedItem.bringToFront();
            raiseOverlapping(containedItem);
        }
    }

    /**
     * Does nothing until a background picture exists. Pushes the canvas itself onto
     * selectionStack, which is why peek can return a CanvasView and resetCanvas pops it.
     */
    private void selectCanvas() {
        if (backgroundPicture != null) {
            clearItemSelection();
            selectionStack.push(this);
            showSelectionBorder = true;
            invalidate();
            if (listener != null) listener.onSelectionChanged();
        }
    }

    /**
     * The height/width ratio is clamped to 1..3, and the target width is a quarter of the canvas
     * width times that ratio; the height keeps the watermark's aspect. Example: a 800x1200 canvas
     * gives ratio 1.5 and width 300, so a 200x50 bitmap is scaled 1.5 to height 75. A zero-width
     * canvas yields 0.
     */
    private int getWatermarkHeight(){
        float desiredRatio = (float) getHeight() / (float) getWidth();
        if (desiredRatio < 1) desiredRatio = 1;
        if (desiredRatio > 3) desiredRatio = 3;
        float desiredWidth = (float) getWidth() / 4 * desiredRatio;
        float resizeRatio = desiredWidth / watermark.getWidth();
        return (int)(watermark.getHeight() * resizeRatio);
    }

    /**
     * Same width rule as getWatermarkHeight. For an 800x1200 canvas this is 800 / 4 * 1.5 = 300;
     * with no width it is 0 after the int cast.
     */
    private int getWatermarkWidth(){
        float desiredRatio = (float) getHeight() / (float) getWidth();
        if (desiredRatio < 1) desiredRatio = 1;
        if (desiredRatio > 3) desiredRatio = 3;
        return (int)((float) getWidth() / 4 * desiredRatio);
    }

    /**
     * fitCanvas passes the absolute page scale, not a change, on every refit.
     */
    private void applyScaleToItems(float scaleFactor){
        for (int i=0;i<getChildCount();i++){
            if (getChildAt(i) instanceof OverlayItem) {
                ((OverlayItem) getChildAt(i)).scale(scaleFactor);
            }
        }
    }
    private NinePatchDrawable borderDrawable;
    private Paint borderPaint, guidePaint;
    /**
     * Turned on only by selectCanvas; dispatchDraw then strokes a border around the whole canvas.
     */
    private boolean showSelectionBorder;
    /**
     * The text that setSelectedFont and setFontColor change. It can differ from the top of
     * selectionStack.
     */
    private OverlayEditText selectedTextView;
    /**
     * Fitted canvas height divided by DrawScreenView.stickerScale. Set by fitCanvas and handed to
     * new text items.
     */
    private float pageScale;
    /**
     * Read by invalidateLoop on every pass; commitHistory turns it off and resetHistory turns it
     * on.
     */
    private boolean invalidating;
    private int contentHeight;

    /**
     * Also stops onTap from sending corner taps to onWatermarkTapped, since that branch checks
     * watermarkVisible.
     */
    public void hideWatermark() {
        watermarkVisible = false;
        invalidate();
    }

    /**
     * Lets ViewDragHelper move only text and sticker items, and removes items dropped fully
     * outside the canvas.
     */
    private class DragCallback extends androidx.customview.widget.ViewDragHelper.Callback {
        @Override
        public void onViewDragStateChanged(int state) {
            // 1 is ViewDragHelper's dragging state, so this runs once a drag is released. A view
            // counts as gone only when it is wholly past an edge: a 100 px wide item needs x below
            // -100 or above the canvas width. Anything else gets a fresh history.
            if (state != 1)
            {
                CanvasView.this.invalidate();
                View dragView = dragHelper.getCapturedView();
                if (dragView.getX() > CanvasView.this.getWidth() || dragView.getY() > CanvasView.this.getHeight()
                    || dragView.getX() < -dragView.getWidth() || dragView.getY() < -dragView.getHeight()) {
                    // Dragged off the canvas: let the listener remove it
                    if (listener != null) {
                        listener.removeView(dragView);
                    }
                } else {
                    CanvasView.this.resetHistory(dragHelper.getCapturedView());
                }
            }
        }

        /**
         * No clamping, so items can leave the canvas, which the off-canvas removal above relies
         * on.
         */
        @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return left;
            }
        @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }

            @Override
            public void onEdgeTouched(int l, int b) {
                super.onEdgeTouched(l, b);
            }

            /**
             * Writes the new left and top back into the dragged OverlayItem. It does nothing while
             * a pinch is running.
             */
            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (!scaleInProgress) {
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View childAt = getChildAt(i);
                        if (childAt == changedView) {
                            if (childAt instanceof OverlayItem) {
                                ((OverlayItem) childAt).setPosition(left, top);
                            }
                        }
                    }
                }
            }

            /**
             * Refused during a pinch. The listener hears onSelectionChanged only if the stack was
             * empty before this push. Pending history is applied before the view is selected.
             * Stickers also raise the items they contain and all text views, so texts stay on top.
             */
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                if (scaleInProgress){
                    return false;
                }
                if (child instanceof OverlayEditText) {
                    child.bringToFront();
                    if (selectionStack.size() == 0 && listener != null) listener.onSelectionChanged();
                    selectionStack.push(child);
                    CanvasView.this.commitHistory();
                    CanvasView.this.selectView(child);
                    return true;
                } else if (child instanceof StickerView) {
                    child.bringToFront();
                    CanvasView.this.raiseOverlapping(child);
                    if (selectionStack.size() == 0 && listener != null) listener.onSelectionChanged();
                    selectionStack.push(child);
                    CanvasView.this.commitHistory();
                    CanvasView.this.selectView(child);
                    return true;
                }
                return false;
            }
    }

    /**
     * Latest selection on top. Taps, drags, rotation, scaling and double-tap all act on peek().
     */
    protected ObjectStack selectionStack;
    /**
     * Starts at DrawScreenView.iconSize until fitCanvas works it out from the canvas height.
     */
    private int topMargin;
    private BackgroundPicture backgroundPicture;
    private RectF boundingRect;
    private boolean watermarkVisible;
    private Bitmap watermark;
    private Rect watermarkSrc;
    private Rect watermarkDest;
    /**
     * Filled by recordState, applied in order by commitHistory and replaced by resetHistory.
     */
    private ArrayList<HistoryEntry> history = new ArrayList<>();

    /**
     * Created in the constructor on the thread that builds the view, and used for the redraw loop.
     */
    Handler handler;
    Runnable invalidateLoop;

    /**
     * handler and invalidateLoop must exist before initialize(), because initialize posts the loop
     * through startInvalidating. initialize also replaces the selection stack made here.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CanvasView.this.selectionStack = new ObjectStack();
        this.historyEnabled = false;
        boundingRect = new RectF(0,0,0,0);
        borderDrawable =  (NinePatchDrawable) getResources().getDrawable(R.drawable.editor_border);
        topMargin = DrawScreenView.iconSize;
        watermarkVisible=true;
        watermark = BitmapFactory.decodeResource(MemasikApplication.getInstance().getResources(), R.drawable.watermark_close);
        watermarkSrc = new Rect(0,0,watermark.getWidth(), watermark.getHeight());
        watermarkDest = new Rect();
        handler = new Handler();
        // Repeats every 5 ms; redraws only while invalidating is on
        invalidateLoop = new Runnable() {
            @Override
            public void run() {
                if (invalidating) invalidate();
                handler.postDelayed(invalidateLoop,5);
            }
        };
        initialize();
    }
    /**
     * The width argument is used as the target height for fitCanvas and stored in contentHeight.
     * With isReplacing and an existing background, the old picture becomes a centered sticker. Its
     * scale target is the canvas width if that is under a third of the screen, otherwise a third
     * of the screen. Example: screen 1080 and canvas 900 give 360, so a 720 px wide picture gets
     * scaleText(0.5). getWidth() here is still from the last layout pass. The fitted width is
     * returned.
     */
    public int setBackgroundBitmap(int width, Bitmap bm, boolean isReplacing) {
        this.contentHeight = width;
        int canvasWidth = fitCanvas((float) bm.getWidth() /
                (float) bm.getHeight(),width);
        this.setBackground(new BitmapDrawable(this.getResources(), bm));
        if (this.backgroundPicture != null && isReplacing == true){
            StickerView sv = new StickerView(getContext(),false);
            sv.setPicture(backgroundPicture);
            sv.markTouched();
            float scale;
            if (getWidth() < DisplayUtils.getScreenWidth() / 3f){
                scale = getWidth();
            }else{
                scale = (int)(DisplayUtils.getScreenWidth() / 3f);
            }
            sv.scaleText((float)scale / (float) backgroundPicture.getBitmap().getWidth());
            this.addCenteredAt(sv,canvasWidth,contentHeight,true,false);
        }
        backgroundPicture = new BackgroundPicture(bm);
        this.backgroundSet = true;
        this.selectCanvas();
        return canvasWidth;
    }
    /**
     * True when no child is an OverlayItem, including when there are no children.
     */
    public boolean hasNoItems() {
        for (int i = 0;i < this.getChildCount(); i++){
            if (this.getChildAt(i) instanceof OverlayItem){
                return false;
            }
        }
        return true;
    }

    /**
     * Also treats a missing stack as empty.
     */
    public boolean isSelectionEmpty(){
        return selectionStack == null || selectionStack.size() == 0;
    }

    /**
     * Applies each rotation step to the selected item and applies history at once. Text items
     * rotate only when the base feature is enabled.
     */
    @Override
    public void onRotation(RotationGestureDetector detector, float angle) {
        if (editMode != MODE_ROTATE && selectionStack.peek() instanceof OverlayItem){
            if (selectionStack.peek() instanceof OverlayEditText){
                if (!textEditHelper.isBaseFeatureEnabled()){
                    return;
                }
            }
            ((OverlayItem) selectionStack.peek()).rotate(angle);
            ((View) selectionStack.peek()).invalidate();
            this.commitHistory();
        }
    }

    /**
     * Scales the selected item by the change in zoom since the last onScale.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (editMode == MODE_ROTATE){
                return false;
            }
            // lastScale is 0 only before the first event, and afterwards always equals zoom. So
            // the ratio below is this event's factor: zoom 1.0 and factor 1.1 give scaleText(1.1),
            // then a factor 0.9 gives zoom 0.99 and ratio 0.9.
            if (lastScale == 0){
                lastScale = zoom;
            }
            zoom *= detector.getScaleFactor();
            if (selectionStack.peek() instanceof OverlayItem){
                ((OverlayItem) selectionStack.peek()).scaleText(zoom/lastScale);
                ((View) selectionStack.peek()).invalidate();
                commitHistory();
            }
            invalidate();
            lastScale = zoom;
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (editMode == MODE_ROTATE){
                return false;
            }
            if (selectionStack.peek() instanceof OverlayItem){
                ((OverlayItem) selectionStack.peek()).deselect();
            }
            invalidate();
            return true;
        }
    }

    /**
     * Only a switch to MODE_SELECTION with createSnapshot starts a fresh history, and only for the
     * current top of the stack.
     */
    public void setMode(int mode,boolean createSnapshot) {
        editMode = mode;
        if (mode == MODE_SELECTION && createSnapshot) {
            if (selectionStack.size() > 0){
                this.resetHistory((View) selectionStack.peek());
            }
        }
    }

    /**
     * Turns redraws on and posts the loop again.
     */
    public void startInvalidating(){
        this.invalidating = true;
        handler.postDelayed(invalidateLoop,5);
    }

    /**
     * Clears the highlight on every item and the canvas border but leaves selectionStack
     * untouched.
     */
    public void clearItemSelection() {
        int childCount = getChildCount();
        for (int i = 0;i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof OverlayItem) {
                ((OverlayItem) childAt).setItemSelected(false);
            }
        }
        showSelectionBorder = false;
    }

    /**
     * Drawn after the children, so the watermark and border cover the items. The watermark
     * rectangle is worked out again from the current size on every frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (watermarkVisible) {
            watermarkDest = new Rect(getWidth() - getWatermarkWidth(),
                    getHeight() - getWatermarkHeight(), getWidth(), getHeight());
            canvas.drawBitmap(watermark, watermarkSrc, watermarkDest, new Paint());
        }
        if (showSelectionBorder) {
            this.boundingRect.right = getWidth();
            this.boundingRect.bottom = getHeight();
            canvas.drawRect(this.boundingRect, borderPaint);
        }
    }

    /**
     * Children see the event first. Scale and rotation detection run in every mode, while dragging
     * and double-tap are skipped in MODE_NULL. Always returns true, so this view keeps the whole
     * gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        super.dispatchTouchEvent(event);
        if (this.listener != null) {
            this.listener.onTouch(event);
        }
        this.scaleDetector.onTouchEvent(event);
        this.touchHelper.onTouchEvent(event);
        int actionMasked;
        if (editMode != MODE_NULL) {
            this.dragHelper.processTouchEvent(event);
            this.gestureDetector.onTouchEvent(event);
        }
        // getAction() keeps the pointer-index bits, so secondary-pointer events match none of the
        // cases below.
        actionMasked = event.getAction();
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownTime = Calendar.getInstance().getTimeInMillis();
                this.touchDownX = event.getX();
                this.touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                this.currentX = event.getX();
                this.currentY = event.getY();
                this.deltaX = Math.abs(currentX - touchDownX);
                this.deltaY = Math.abs(currentY - touchDownY);
                break;
            case MotionEvent.ACTION_UP:
                long timeDelta = Calendar.getInstance().getTimeInMillis() -
                        this.touchDownTime;
                this.currentX = event.getX();
                this.currentY = event.getY();
                this.deltaX = Math.abs(currentX - touchDownX);
                this.deltaY = Math.abs(currentY - touchDownY);
                // A short press with little movement counts as a tap
                if (timeDelta < 200 && this.deltaX < 150 && this.deltaY < 150){
                    this.onTap(event.getX(), event.getY());
                }
        }
        // Read here, after the detectors ran, so the next event's drag callbacks see the current
        // pinch state.
        this.scaleInProgress = this.scaleDetector.isInProgress();
        return true;
    }

    public boolean isBackgroundSet() {
        return backgroundSet;
    }

    /**
     * Runs only when the top is more than 11 dp down. It moves the margin to 10 dp and animates
     * from the old offset, so a canvas already at the top doesn't animate again.
     */
    public void animateToTop(){
        if (getTop() > DisplayUtils.getDensity() * 11){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            params.setMargins(params.leftMargin,
                    (int) (DisplayUtils.getDensity() * 10), params.rightMargin, 0);
            this.setLayoutParams(params);
            Animation a = new TranslateAnimationBuilder()
                    .setFromY(0,topMargin - DisplayUtils.dpToPixelsInt(10f)).build();
            a.setDuration(300);
            this.startAnimation(a);
        }
    }
    /**
     * Width comes from height times ratio and is capped at the screen width minus 20 dp, with the
     * height recomputed to keep the ratio. Example: a 1080 px screen at density 3 caps width at
     * 1020, so ratio 0.858 with height 1400 becomes 1020x1188. The canvas is then centered across
     * the screen and in the screen height less 150 dp, with a top margin of at least 10 dp.
     */
    public int fitCanvas(float ratio, int height) {
        int width = (int) ((float) height * ratio);
        if (width > DisplayUtils.getScreenWidth() - DisplayUtils.dpToPixelsInt(20)){
            width = (int)(DisplayUtils.getScreenWidth() - DisplayUtils.dpToPixelsInt(20));
            height = (int) ((float)width / ratio);
        }
        this.pageScale = (float) height / DrawScreenView.stickerScale;
        applyScaleToItems(pageScale);
        this.currentRatio = ratio;
        topMargin = (int)((float)(DisplayUtils.getScreenHeight() -
                DisplayUtils.dpToPixelsInt(150f) - (float)height) / 2f);
        this.contentHeight = height;
        if (topMargin < DisplayUtils.dpToPixelsInt(10)){
            topMargin = DisplayUtils.dpToPixelsInt(10);
        }
        ConstraintLayout.LayoutParams layoutParams = createLayoutParams(width, height);
        int centerX = (int)((DisplayUtils.getScreenWidth() - (float) width) / 2f);
        layoutParams.setMargins(centerX,topMargin , centerX, DisplayUtils.dpToPixelsInt(12));
        this.setLayoutParams(layoutParams);
        return width;
    }

    /**
     * A double-tap reloads the selected sticker's picture unless in MODE_ROTATE; it always reports
     * the event as handled.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (editMode != MODE_ROTATE) {
                if (selectionStack.peek() != null) {
                    if (selectionStack.peek() instanceof StickerView) {
                        ((StickerView) selectionStack.peek()).refreshPicture();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Every item is unhighlighted before the new one is highlighted. Passing the canvas goes to
     * selectCanvas. A text item gets focus only in MODE_TEXT.
     */
    public void selectView(View child) {
        clearItemSelection();
        if(child instanceof OverlayItem) {
            ((OverlayItem) child).setItemSelected(true);
            if (listener != null) listener.onSelectionChanged();
        }
        if (child instanceof CanvasView){
            selectCanvas();
        }else {
            showSelectionBorder = false;
            if (child instanceof OverlayEditText){
                if (editMode == MODE_TEXT) {
                    child.requestFocus();
                }
            }
        }
    }

    /**
     * Acts on selectedTextView, not on the top of selectionStack.
     */
    public void setSelectedFont(int mFontSelectedId) {
        OverlayEditText selected = getSelectedTextView();
        if (selected != null) {
            selected.setFont(mFontSelectedId);
        }
    }

    /**
     * startInvalidating followed by stopInvalidating starts the 5 ms loop with redrawing left off.
     * Edge value 1 is ViewDragHelper's left edge. setClipChildren(false) lets items draw past the
     * canvas bounds. refresh is posted so it runs after the current work on the view's queue.
     */
    protected void initialize() {
        this.dragHelper = androidx.customview.widget.ViewDragHelper.create(this,new DragCallback());
        this.dragHelper.setEdgeTrackingEnabled(1);
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        this.gestureDetector = new GestureDetector(this.getContext(), new DoubleTapListener());
        this.touchHelper = new RotationGestureDetector(this);
        this.selectionStack = new ObjectStack();
        startInvalidating();
        stopInvalidating();
        textEditHelper = new AppPreferences(getContext());
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.new_accent_color));
        borderPaint.setStrokeWidth(2.5f * DisplayUtils.getDensity());
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        historyEnabled = false;
        textOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getResources().getDisplayMetrics());
        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(Color.parseColor("#ff329ac0"));
        setClipChildren(false);
        post(this::refresh);
    }

    /**
     * Checked in order: a tap inside the selected text item opens the keyboard in MODE_TEXT or
     * reports onItemTapped otherwise. Next, MODE_TEXT creates an empty text at the tap point. Then
     * comes the watermark corner. Finally, a tap that hits no child selects the canvas.
     */
    protected void onTap(float x, float y) {
        View topSelected = (View) selectionStack.peek();
        if (topSelected instanceof OverlayEditText  && containsPoint(topSelected, x, y)) {
            if (editMode == MODE_TEXT){
                selectedTextView = (OverlayEditText) topSelected;
                KeyboardUtils.showSoftInput(selectedTextView);
                selectView((OverlayEditText) topSelected);
            }else{
                if (listener != null) listener.onItemTapped();
            }
        } else if (editMode == MODE_TEXT) {
            final OverlayEditText newText = createTextView("", x, y, false, getResources().getDimension(R.dimen.default_text_size),true);
            final Handler handler = new Handler();
            handler.postDelayed(() -> focusTextView(newText), 100);
        } else if (x > getWidth() - getWatermarkWidth() && y > getHeight() - getWatermarkHeight() && watermarkVisible) {
            this.listener.onWatermarkTapped();
        } else if (this.isEmptyAt(x,y)) {
            this.selectCanvas();
        }
    }

    /**
     * Drops the canvas from the top of the stack, clears the background and refits to the fixed
     * default ratio at stickerScale height. Then it reselects the new top item or reports the
     * change.
     */
    public void resetCanvas() {
        if (selectionStack.peek() instanceof CanvasView){
            selectionStack.pop();
        }
        this.backgroundSet = false;
        setBackground(getResources().getDrawable(R.color.white));
        this.backgroundPicture = null;
        fitCanvas(0.8580936f, DrawScreenView.stickerScale);
        if (isSelectionEmpty()) {
            if (listener != null) listener.onSelectionChanged();
        }else{
            selectView((View) selectionStack.peek());
        }
    }

    /**
     * An empty string counts as all spaces, since the inner loop never runs, so empty texts are
     * removed too. Only ' ' counts, not tabs or newlines. Removal waits until after the scan
     * because removing shifts the child indices.
     */
    public void removeEmptyTexts() {
        int c = this.getChildCount();
        List<OverlayEditText> items = new ArrayList<>();
        for (int i =0;i < c; i++){
            View v = getChildAt(i);
            if (v instanceof OverlayEditText){
                OverlayEditText ot = (OverlayEditText) v;
                String s = ot.getText().toString();
                boolean allSpaces = true;
                for (int sc = 0;sc < s.length(); sc++){
                    if (s.charAt(sc) != ' '){
                        allSpaces = false;
                    }
                }
                if (allSpaces) {
                    items.add(ot);
                }
            }
        }
        for (OverlayEditText ot: items){
            removeItem(ot);
        }
        this.invalidate();
    }

    /**
     * The background is set from the sticker's bitmap before the sticker is removed; the old
     * background becomes a new sticker on the way.
     */
    public void restorePicture(int height,StickerView sv) {
        this.setBackgroundBitmap(height, sv.getPicture().getBitmap(), true);
        this.removeItem(sv);
    }

    /**
     * Applies pending entries, starts a new list holding only child's state and turns redraws on.
     */
    public void resetHistory(View child){
        if (historyEnabled) {
            commitHistory();
            history = new ArrayList<>();
            recordState(child);
            resumeInvalidating();
        }
    }

    public Bitmap getBackgroundPicture() {
        return backgroundPicture == null ? null :this.backgroundPicture.getBitmap();
    }

    /**
     * May return the CanvasView itself when the canvas was selected.
     */
    public View getSelectedView() {
        return selectionStack != null ? (View) selectionStack.peek() : null;
    }

    /**
     * First text in child order; bringToFront moves views to the end, so this may change after
     * raises.
     */
    public OverlayEditText getTextView() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof OverlayEditText) {
                return (OverlayEditText) childAt;
            }
        }
        return null;
    }

    /**
     * Positions come from layout margins, mapped with integer math onto a 301x265 grid. Example:
     * leftMargin 100 on a 602 px canvas gives x 50. topMargin 200 with textOffset 36 on a 530 px
     * canvas gives 100 + 18 = 118. Entries are joined by single spaces. A width or height of 0
     * makes the integer division throw ArithmeticException.
     */
    public String getWords(){
        int childCount = getChildCount();
        String toReturn = "";
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof OverlayEditText) {
                OverlayEditText text = (OverlayEditText) childAt;
                WordBuilder word = new WordBuilder();
                String s = text.getText().toString();
                word.setText(s);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
                // Positions are mapped onto a 301 x 265 reference grid
                int desiredX = lp.leftMargin * 301 / this.getWidth();
                int desiredY = (lp.topMargin * 265 / this.getHeight()) + (textOffset * 265 / this.getHeight());
                word.setX(desiredX);
                word.setY(desiredY);
                if (!toReturn.equals("")) {
                    toReturn = toReturn + " ";
                }
                toReturn = toReturn + word.build();
            }
        }
        return toReturn;
    }

    /**
     * Skipped while rewarded is set.
     */
    public void refresh() {
        if (!rewarded) {
            invalidate();
        }
    }

    /**
     * A sticker is positioned, measured and hidden when animated. Pending history is applied, the
     * mode switches to selection, and the sticker is attached and selected. 300 ms later it either
     * animates in, which resets history when done, or has its history reset directly. Other views
     * are only attached.
     */
    public void addItem(View child, int x, int y, boolean addToHistory, boolean animated) {
        if (child instanceof StickerView) {
            StickerView sv = (StickerView) child;
            sv.setParentView(this);
            sv.measure(0, 0);
            sv.setPosition(x,y);
            if (animated){
                sv.setVisibility(GONE);
            }
            commitHistory();
            this.setMode(MODE_SELECTION, false);
            this.attachView(sv, addToHistory);
            this.selectView(sv);
            if (animated) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> animateIn(sv), 300);
            }else{
                final Handler handler = new Handler();
                handler.postDelayed(() -> resetHistoryFor(sv),300);
            }
        }else{
            this.attachView(child, addToHistory);
        }
    }

    /**
     * The view is pushed and the listener notified only when grabFocus is set. Raising waits 50
     * ms.
     */
    public void attachView(View child, boolean grabFocus) {
        super.addView(child);
        if (grabFocus) {
            selectionStack.push(child);
            if (listener != null) listener.onSelectionChanged();
        }
        final Handler handler = new Handler();
        handler.postDelayed(() -> raiseView(child),50);
    }

    private void raiseView(View child) {
        this.raiseOverlapping(child);
    }

    public void addCenteredOnCanvas(View child, boolean focus,boolean animated) {
        this.addCenteredAt(child, getWidth(),getHeight(), focus,animated);
    }

    /**
     * Only stickers are placed; other views are ignored. Example: in a 600x800 area, a 400x300
     * bitmap at scale 0.5 lands at (200, 325).
     */
    public void addCenteredAt(View child, int width, int height, boolean focus,boolean animated) {
        if (child instanceof StickerView){
            StickerView sv = (StickerView) child;
            float yPos = sv.getPicture().getBitmap().getHeight();
            yPos *= sv.getScaleFactor();
            float xPos = sv.getPicture().getBitmap().getWidth();
            xPos *= sv.getScaleFactor();
            float remaining = (width - xPos) / 2f;
            this.addItem(child, (int) remaining, (int) ((height - yPos) / 2f), focus,animated);
        }
    }

    /**
     * Records child's current state for a later commitHistory.
     */
    public void recordState(View child) {
        if (historyEnabled) {
            HistoryEntry entry = new HistoryEntry();
            entry.record(child);
            history.add(entry);
        }
    }

    /**
     * Applies pending entries, then adds a state for every text item without clearing the list.
     */
    public void recordAllTexts() {
        if (historyEnabled) {
            commitHistory();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = getChildAt(i);
                if (childAt instanceof OverlayEditText) {
                    recordState(childAt);
                }
            }
        }
    }

    /**
     * Collected first, since bringToFront reorders the children being iterated.
     */
    public void raiseTextViews() {
        ArrayList<View> textViews = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof TextView) {
                textViews.add(childAt);
            }
        }
        for (View textView : textViews) {
            textView.bringToFront();
        }
    }

    /**
     * Text views are raised last, so they stay above stickers.
     */
    protected void raiseOverlapping(View view) {
        this.raiseContained(view);
        this.raiseTextViews();
    }

    /**
     * History is cleared before the views are removed, so no entry refers to a removed view.
     * resetCanvas then sets the white background and the default size.
     */
    public void clearCanvas() {
        setBackgroundColor(getResources().getColor(R.color.background));
        this.backgroundSet = false;
        this.history.clear();
        removeAllViews();
        selectionStack.clear();
        invalidate();
        resetCanvas();
        refresh();
    }

    /**
     * Applies every recorded entry in order without clearing the list, and stops the redraw loop
     * from redrawing.
     */
    public void commitHistory() {
        for (HistoryEntry historyEntry: this.history) {
            historyEntry.apply();
        }
        stopInvalidating();
    }

    public float getCurrentRatio() {
        return currentRatio;
    }

    public void setFontColor(int mColorSelectedId) {
        OverlayEditText selected = getSelectedTextView();
        if (selected != null) {
            selected.setColor(mColorSelectedId);
        }
    }

    /**
     * Returns the live stack, so callers' changes affect selection here.
     */
    public ObjectStack getSelectedCache() {
        return selectionStack;
    }

    public OverlayEditText getSelectedTextView() {
        return selectedTextView;
    }

    /**
     * The source of the watermark bitmap is replaced and the draw bounds recomputed from the new
     * size.
     */
    public void setWatermark(Bitmap resource) {
        watermark = Bitmap.createScaledBitmap(resource, resource.getWidth(), resource.getHeight(), false);
        watermarkSrc = new Rect(0,0,watermark.getWidth(), watermark.getHeight());
        refresh();
    }

    /**
     * true loads the close variant, false the plain one. Nothing happens when no watermark is
     * loaded.
     */
    public void setWatermarkClose(boolean b) {
        if (watermark != null){
            if (b){
                watermark = BitmapFactory.decodeResource(MemasikApplication.getInstance().getResources(), R.drawable.watermark_close);
            }else{
                watermark = BitmapFactory.decodeResource(MemasikApplication.getInstance().getResources(), R.drawable.watermark);
            }
            watermarkSrc = new Rect(0,0,watermark.getWidth(), watermark.getHeight());
            refresh();
        }
    }

    /**
     * Hides the keyboard, removes focus and turns off editing and easy mode on every text item.
     */
    public void disableTextEditing() {
        for(int i = 0;i < getChildCount(); i++){
            View view = getChildAt(i);
            if (view instanceof OverlayEditText){
                OverlayEditText textView = (OverlayEditText) view;
                KeyboardUtils.hideSoftInput(textView);
                textView.clearFocus();
                textView.setEnableEdit(false);
                textView.setEasyMode(false);
            }
        }
    }

    /**
     * Always pushes and selects the new text. Only grabFocus gives it focus and makes it the
     * target for font and color changes. It is measured so its size is known before layout.
     */
    public OverlayEditText createTextView(String line, float offsetX, float offsetY, boolean easyMode, float size, boolean grabFocus) {
        OverlayEditText text = new OverlayEditText(getContext(),this, line,offsetX,offsetY,easyMode,size,pageScale);
        this.addView(text);
        this.selectionStack.push(text);
        this.selectView(text);
        if (listener != null) listener.onSelectionChanged();
        if (grabFocus) {
            text.requestFocus();
            selectedTextView = text;
        }
        text.measure(0, 0);
        return text;
    }

    /**
     * Pending history is applied before removal. Afterwards the new top is selected, or
     * onSelectionEmptied is reported when nothing is left.
     */
    public void removeItem(View view) {
        commitHistory();
        view.setVisibility(GONE);
        removeView(view);
        selectionStack.remove(view);
        this.invalidate();
        if (selectionStack.size() == 0) {
            if (listener != null) listener.onSelectionEmptied();
        }else{
            selectView((View) selectionStack.peek());
            if (listener != null) listener.onSelectionChanged();
        }
    }

    public void setBackgroundSet(boolean backgroundSet) {
        this.backgroundSet = backgroundSet;
    }

    /**
     * Draws at the bitmap's own size in the canvas's bottom-right corner with alpha 178 of 255,
     * about 70% opacity.
     */
    public void drawWatermark(Canvas canvas) {
        Paint p = new Paint();
        p.setAlpha(178);
        canvas.drawBitmap(watermark,canvas.getWidth() - watermark.getWidth(), canvas.getHeight() - watermark.getHeight(),p);
    }

    /**
     * Uses the selected text if there is one, else the first text item, else creates one at (40,
     * 50). An existing text gets the cursor at its end.
     */
    public void enterTextMode() {
        this.enableAllTextEdit();
        OverlayEditText selected;
        if (this.getSelectedView() instanceof OverlayEditText){
            selected = (OverlayEditText) this.getSelectedView();
        }else{
            selected = this.getTextView();
        }
        if (selected != null) {
            selectedTextView = selected;
            selected.requestFocus();
            selectedTextView.measure(0, 0);
            KeyboardUtils.showSoftInput(selected);
            selected.setSelection(selected.getText().toString().length());
        } else {
            View view = createTextView("",40,50f,true,getResources().getDimension(R.dimen.default_text_size),true);
            KeyboardUtils.showSoftInput(view);
            view.requestFocus();
        }
        this.setState(MODE_TEXT);
    }

    /**
     * Changes mode without taking a history snapshot.
     */
    public void setState(int state) {
        setMode(state,false);
    }

    public void setListener(CanvasListener listener) {
        this.listener = listener;
    }

    public void setRewarded(boolean b) {
        rewarded = b;
    }

    public void endEditing() {
        this.disableTextEditing();
    }

    public boolean hasSelection() {
        return selectionStack.size() > 0;
    }

    /**
     * Callbacks for selection changes, raw touches, taps on the selected item or the watermark,
     * and items dragged off the canvas.
     */
    public interface CanvasListener {
        void onSelectionChanged();

        void onTouch(MotionEvent mEvent);

        void onItemTapped();

        void onWatermarkTapped();

        void onSelectionEmptied();

        void removeView(View dragView);
    }

    private void resetHistoryFor(StickerView sv) {
        this.resetHistory(sv);
    }

    public void clearSelectedTextView() {
        selectedTextView = null;
    }

    public void stopInvalidating() {
        this.invalidating = false;
    }

    public void resumeInvalidating(){
        invalidating = true;
    }

    /**
     * The old chain is removed before posting, so attaching again doesn't start a second loop.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(invalidateLoop);
        handler.postDelayed(invalidateLoop,5);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the self-reposting loop so it stops once the view leaves the window.
        handler.removeCallbacks(invalidateLoop);
        super.onDetachedFromWindow();
    }
}
