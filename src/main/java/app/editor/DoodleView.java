/*
 * Lets the user draw freehand strokes and crop them out as a bitmap. Each touch-down pushes a new
 * BoundedPath onto the paths stack, paired with a Paint built from the saved pen size and color.
 * Moves add smoothed cubic segments, and lifting ends the stroke with straight lines. onDraw
 * repaints every pair. getCutRect unions their bounds, then pads and clamps them, for
 * getDoodleBitmap and the margin getters.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Iterator;
import java.util.Stack;

import storage.AppPreferences;

public class DoodleView extends AppCompatImageView {
    private BoundedPath currentPath;
    private Stack paths;
    /**
     * Five-slot buffer of recent touch points for smoothing; pointIndex is the last filled slot, 0
     * to 4.
     */
    private float[][] points;
    private float lastX;
    private float lastY;
    private int pointIndex;
    private AppPreferences settings;

    private long pictureId;

    public static Bitmap captureView(View view) {
        Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Uses the view's current bounds. Bitmap.createBitmap rejects a zero width or height, so
        // the view must have a size.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return result;
    }

    public DoodleView(Context context) {
        super(context);
        this.paths = new Stack();
        this.points = new float[5][2];
        this.pointIndex = 0;
        this.pictureId = 0;

        initView();
    }

    private void initView() {
        settings = new AppPreferences(getContext());
        setWillNotDraw(false);
    }

    private Paint getPaint() {
        Paint pathPaint = new Paint();
        pathPaint.setDither(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        PathEffect pe = new CornerPathEffect(10);
        pathPaint.setPathEffect(pe);
        pathPaint.setAntiAlias(true);
        pathPaint.setStrokeWidth(settings.getPenSize());
        pathPaint.setColor(settings.getPickerColor());
        return pathPaint;
    }

    public Rect getRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public Rect getCutRect() {
        // Union of all stroke bounds, e.g. (10,20,50,60) and (30,5,80,40) give (10,5,80,60). With
        // a widest stroke of 8, the padding below makes (6,1,84,64).
        Rect rect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        float strokeWidth = 0;
        for (Iterator it = paths.iterator(); it.hasNext();) {
            Pair pair = (Pair) it.next();
            Rect tempRect = ((BoundedPath)pair.first).getBounds();
            if(rect.left > tempRect.left) rect.left = tempRect.left;
            if(rect.top > tempRect.top) rect.top = tempRect.top;
            if(rect.bottom < tempRect.bottom) rect.bottom = tempRect.bottom;
            if(rect.right < tempRect.right) rect.right = tempRect.right;
            strokeWidth = Math.max(strokeWidth, ((Paint) pair.second).getStrokeWidth());
        }

        // Pads each side by half the widest stroke's width, because the line extends that far
        // beyond the path. Example: pen 20 widens each side by 10.
        rect.left = (int)(rect.left - (strokeWidth / 2));
        rect.top = (int)(rect.top - (strokeWidth / 2));
        rect.right = (int)(rect.right + (strokeWidth / 2));
        rect.bottom = (int)(rect.bottom + (strokeWidth / 2));
        // Clamping keeps the crop in getDoodleBitmap inside the captured view.
        if(rect.left < 0) rect.left = 0;
        if(rect.top < 0) rect.top = 0;
        if(rect.right > getWidth()) rect.right = getWidth();
        if(rect.bottom > getHeight()) rect.bottom = getHeight();

        return rect;
    }

    public int getTopMargin() {
        return getCutRect().top;
    }

    public int getLeftMargin() {
        return getCutRect().left;
    }

    public Bitmap getDoodleBitmap() {
        Rect rect = getCutRect();
        // With no strokes the rect stays inverted, so its width is negative and null is returned.
        // This check also means captureView only runs when the view has a non-zero size.
        if (rect.width() <= 0 || rect.height() <= 0)
            return null;
        Bitmap capture = captureView(this);
        Bitmap bitmap = Bitmap.createBitmap(capture, rect.left,
                rect.top, rect.width(), rect.height());

        return bitmap;

    }

    public void onDraw(Canvas canvas) {
        canvas.drawColor(0);

        Pair drawPath;
        // Stack iterates bottom first, so older strokes draw first and newer ones cover them; the
        // update clause draws after each next().
        for (Iterator it = this.paths.iterator(); it.hasNext(); canvas.drawPath((BoundedPath) drawPath.first, (Paint) drawPath.second)) {
            drawPath = (Pair) it.next();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int numHistorical = event.getHistorySize();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new BoundedPath();
                // The Paint is built now and kept with its path, so later pen changes leave
                // finished strokes as they are.
                paths.add(Pair.create(currentPath, getPaint()));
                currentPath.moveTo(touchX, touchY);
                lastX = touchX;
                lastY = touchY;
                points[0][0] = touchX;
                points[0][1] = touchY;
                pointIndex = 0;
                setImageBitmap(null);
                return true;

            case MotionEvent.ACTION_MOVE:
                // cubicTo doesn't update the bounds, so each raw move point extends them here.
                currentPath.extend((int) touchX, (int) touchY);
                pointIndex++;
                this.points[pointIndex][0] = touchX;
                this.points[pointIndex][1] = touchY;
                // Smooth the stroke with a cubic curve once enough points are collected
                if (pointIndex == 4) {
                    // Slot 3 becomes the midpoint of slots 2 and 4, e.g. x 20 and 40 give 30. Each
                    // segment then ends halfway between its last control point and the next
                    // segment's first, which smooths the join.
                    points[3][0] = ((points[2][0] + points[4][0]) / 2f);
                    points[3][1] = ((points[2][1] + points[4][1]) / 2f);
                    currentPath.moveTo(points[0][0], points[0][1]);
                    currentPath.cubicTo(points[1][0], points[1][1], points[2][0], points[2][1], points[3][0],
                            points[3][1]);
                    // The curve end and slot 4 seed the next segment, so pointIndex restarts at 1
                    // and never passes 4.
                    points[0][0] = points[3][0];
                    points[0][1] = points[3][1];
                    points[1][0] = points[4][0];
                    points[1][1] = points[4][1];
                    pointIndex = 1;
                }

                break;

            case MotionEvent.ACTION_UP:
                // No move since touch-down: a zero-length curve at the down point marks a tap.
                if(pointIndex == 0) {
                    currentPath.moveTo(points[0][0], points[0][1]);
                    currentPath.cubicTo(points[0][0], points[0][1], points[0][0], points[0][1], points[0][0], points[0][1]);
                }
                pointIndex = 0;

                // Add the remaining historical points to the path
                for (int i = 0; i < numHistorical; i++) {
                    float touchX1 = event.getHistoricalX(i);
                    float touchY1 = event.getHistoricalY(i);
                    currentPath.lineTo(touchX1, touchY1);
                }
                // lineTo also extends the bounds to this end point.
                currentPath.lineTo(touchX + 1, touchY);

                break;

            default:
                return false;
        }

        invalidate();
        lastX = touchX;
        lastY = touchY;
        return true;
    }

    public long getPictureId() {
        return pictureId;
    }

    public void setPictureId(long pictureId) {
        this.pictureId = pictureId;
    }

    /**
     * Takes the given stack as is and redraws; getPaths returns the live stack.
     */
    public void setPaths(Stack<Pair<BoundedPath, Paint>> paths) {
        this.paths = paths;
        invalidate();
    }

    public Stack<Pair<BoundedPath, Paint>> getPaths() {
        return paths;
    }
}
