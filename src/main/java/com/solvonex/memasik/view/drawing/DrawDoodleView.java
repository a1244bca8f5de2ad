/*
 * An image view that records finger strokes as paths, each paired with its own paint, and draws
 * them in order. Touch-down starts a new path and pushes it onto the shared stack. Moves buffer
 * points and append smoothed cubic segments, and lifting the finger finishes the stroke.
 * getCutRect computes the strokes' padded bounds clipped to the view, and the bitmap crop and both
 * margin getters all derive from it. setPaths and getPaths hand the live stack in and out, and
 * later touches keep adding to that same stack.
 */
package com.solvonex.memasik.view.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import storage.AppPreferences;

import java.util.Stack;
import app.editor.BoundedPath;

public class DrawDoodleView extends AppCompatImageView {

    /**
     * Stack of strokes in draw order; each keeps the paint built when it began, so later pen size
     * or color changes don't restyle earlier strokes.
     */
    private Stack<Pair<BoundedPath, Paint>> paths = new Stack<>();
    private BoundedPath currentPath;
    private float lastX;
    private float lastY;

    /**
     * Index 0 holds the current segment start, and pointCount counts the points buffered after it,
     * up to four.
     */
    private float[][] points = new float[5][2];
    private int pointCount = 0;
    private long pictureId = 0;

    private AppPreferences settings;

    public DrawDoodleView(Context context) {
        super(context);
        initView();
    }

    public DrawDoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Renders the view at its current size into a new ARGB bitmap; the view needs a nonzero
     * laid-out size, since createBitmap rejects zero dimensions.
     */
    public static Bitmap captureView(View view){
        int w = view.getWidth();
        int h = view.getHeight();

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(c);

        return b;
    }

    private void initView() {
        settings = new AppPreferences(getContext());
        // Without this, the view skips onDraw and the strokes would never be painted.
        setWillNotDraw(false);
    }

    /**
     * Built fresh for each stroke from the current pen size and picker color in preferences.
     */
    private Paint getPaint() {
        Paint paint = new Paint();

        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setAntiAlias(true);

        paint.setStrokeWidth(settings.getPenSize());
        paint.setColor(settings.getPickerColor());

        return paint;
    }

    public Rect getCutRect()
    {
        // Starts inverted so the first stroke's bounds replace it; with no strokes it stays
        // inverted, giving a negative width.
        Rect cut = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        for(Pair<BoundedPath,Paint> path : paths) {
            Rect rect = path.first.getBounds();
            // Pads by half the stroke's own width so the crop covers the drawn stroke edge; width 20
            // adds 10 per side.
            float half = path.second.getStrokeWidth()/2;
            int left = (int) (rect.left - half);
            int top = (int) (rect.top - half);
            int right = (int) (rect.right + half);
            int bottom = (int) (rect.bottom + half);
            if(cut.left > left) { cut.left = left; }
            if(cut.top > top) { cut.top = top; }
            if(cut.bottom < bottom) { cut.bottom = bottom; }
            if(cut.right < right) { cut.right = right; }
        }

        // Clipped to the view so the crop never reaches outside the captured bitmap.
        if(cut.left < 0){ cut.left = 0; }
        if(cut.top < 0){ cut.top = 0; }
        if(cut.right > getWidth()){ cut.right = getWidth(); }
        if(cut.bottom > getHeight()){ cut.bottom = getHeight(); }

        return cut;
    }

    public Bitmap getDoodleBitmap() {
        Rect cut = getCutRect();

        Bitmap source = null;

        // Returns null when there are no strokes or the clipped area is empty.
        if(cut.width() > 0 && cut.height() > 0) {
            source = Bitmap.createBitmap(
                    captureView(this),
                    cut.left,
                    cut.top,
                    cut.width(),
                    cut.height()
            );
        }

        return source;
    }

    /**
     * The crop's left edge in view coordinates, matching where getDoodleBitmap's bitmap starts.
     */
    public int getLeftMargin() {
        Rect cut = getCutRect();
        return cut.left;
    }

    public Stack<Pair<BoundedPath, Paint>> getPaths() {
        return paths;
    }

    public long getPictureId() {
        return pictureId;
    }

    public Rect getRect() {
        return new Rect(0,0,getWidth(),getHeight());
    }

    /**
     * The crop's top edge in view coordinates, matching where getDoodleBitmap's bitmap starts.
     */
    public int getTopMargin() {
        Rect cut = getCutRect();
        return cut.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        for(Pair<BoundedPath,Paint> path : paths) {
            canvas.drawPath(path.first, path.second);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        int historySize = motionEvent.getHistorySize();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Paint is captured here, once per stroke.
                currentPath = new BoundedPath();
                paths.add(Pair.create(currentPath, getPaint()));

                currentPath.moveTo(x,y);
                lastX = x;
                lastY = y;

                points[0][0] = x;
                points[0][1] = y;
                // Clears any image the view was showing as soon as drawing starts.
                setImageBitmap(null);
                return true;

            case MotionEvent.ACTION_MOVE:
                currentPath.extend((int)x, (int)y);
                // Pre-increment writes indices 1 through 4; the reset below keeps it inside the
                // five-slot buffer.
                points[++pointCount][0] = x;
                points[pointCount][1] = y;
                // Once five points are buffered, draw a smoothed cubic segment ending at the
                // midpoint of points 2 and 4, then carry the tail over for the next segment
                if (pointCount == 4)
                {
                    // The segment ends at the midpoint of points 2 and 4, e.g. (10,0) and (20,0)
                    // give (15,0), which keeps joins between segments smooth.
                    points[3][0] = (points[2][0] + points[4][0]) / 2;
                    points[3][1] = (points[2][1] + points[4][1]) / 2;
                    currentPath.moveTo(points[0][0], points[0][1]);
                    currentPath.cubicTo(points[1][0], points[1][1], points[2][0], points[2][1], points[3][0], points[3][1]);
                    points[0][0] = points[3][0];
                    points[0][1] = points[3][1];
                    points[1][0] = points[4][0];
                    points[1][1] = points[4][1];
                    pointCount = 1;
                }

                break;

            case MotionEvent.ACTION_UP:
                // A tap without movement still leaves a dot
                if (pointCount == 0)
                {
                    currentPath.moveTo(points[0][0], points[0][1]);
                    currentPath.cubicTo(points[0][0], points[0][1], points[0][0], points[0][1], points[0][0], points[0][1]);
                }
                // Reset so the next stroke starts buffering from its own touch-down point.
                pointCount = 0;

                // Historical samples batched into the release event are appended as straight lines
                // after the smoothed segments.
                for (int i = 0; i < historySize; i++) {
                    float historicalX = motionEvent.getHistoricalX(i);
                    float historicalY = motionEvent.getHistoricalY(i);
                    currentPath.lineTo(historicalX,historicalY);
                }

                // Ends the stroke with a one-unit horizontal line at the release point.
                currentPath.lineTo(x + 1, y);

                break;

            // Other actions are not consumed and trigger no redraw.
            default:
                return false;
        }
        invalidate();

        lastX = x;
        lastY = y;

        return true;
    }

    /**
     * Adopts the given stack itself, so later strokes are pushed onto the caller's stack too.
     */
    public void setPaths(Stack<Pair<BoundedPath, Paint>> paths) {
        this.paths = paths;
        invalidate();
    }

    public void setPictureId(long pictureId) {
        this.pictureId = pictureId;
    }

}
