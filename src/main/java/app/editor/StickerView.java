/*
 * Shows a picture as a movable, rotatable, resizable overlay inside a RelativeLayout, and draws an
 * accent-colored outline over it while selected. Its placement lives in the layout params: the
 * left and top margins give the pixel position, and the width and height give the pixel size. The
 * fields positionX, positionY and scaleFactor keep position and zoom divided by density, so
 * scale(density) can rebuild the pixel geometry from them. scaleText resizes around the center
 * recorded by the latest deselect call, so deselect must run before it.
 */
package app.editor;

import app.picture.BackgroundPicture;
import app.api.mapper.DisplayUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvonex.memasik.R;

public class StickerView extends AppCompatImageView implements OverlayItem {
    private boolean selected;
    protected BackgroundPicture picture;

    private NinePatchDrawable borderDrawable;
    private Paint paint;

    private View parentView;

    private RectF bounds;

    protected float width, height;

    protected int pictureWidth, pictureHeight;

    /**
     * rotation is the running total of every rotate call in degrees; positionX and positionY hold
     * the left and top margins divided by density.
     */
    private float rotation, positionX, positionY;
    /**
     * This is the pixel center that deselect records, and scaleText keeps it fixed while resizing.
     */
    private float centerX, centerY;
    private String type;

    /**
     * This zoom applies on top of the picture's own size; loadPicture resets it to 1 and each
     * scaleText call multiplies it.
     */
    protected float scaleFactor = 1.0f;
    private final float minScale = 0.05f;

    /**
     * Pixel factor last passed to scale; every pixel size is computed as picture size ×
     * scaleFactor × density.
     */
    protected float density = 1.0f;
    private boolean touched;

    public StickerView(Context context, boolean isLayer) {
        super(context);

        this.bounds = new RectF(0, 0, 0, 0);
        this.paint = new Paint();
        init(isLayer);
    }

    private void init(boolean isLayer) {
        this.setWillNotDraw(false);

        // Alpha 165 out of 255 draws layer stickers partly transparent.
        if (isLayer)
            this.setImageAlpha(165);

        this.paint.setColor(getResources().getColor(R.color.new_accent_color));

        this.paint.setStrokeWidth(2.5f * DisplayUtils.getDensity());
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);

        this.borderDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.editor_border);

        final ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        // updateBounds and updateSize copy these right and bottom margins of -500 × density from
        // the current params, so they last through every resize.
        params.setMargins(0, 0, (int) (-500 * DisplayUtils.getDensity()), (int) (-500 * DisplayUtils.getDensity()));

        this.setLayoutParams(params);
    }

    @Override
    public void rotate(float degrees) {
        // Rotation is relative: degrees are added to the stored total, and the sum is applied to
        // the view.
        this.rotation += degrees;

        this.setRotation(rotation);
    }

    @Override
    public void setPosition(float x, float y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.setMargins((int) x, (int) y, layoutParams.rightMargin, layoutParams.bottomMargin);

        // Stored truncated and divided by density so scale can rebuild the pixel margin; for
        // example, x = 150 at density 2 gives positionX 75.
        this.positionX = (int) (x / density);
        this.positionY = (int) (y / density);

        this.setLayoutParams(layoutParams);
    }

    @Override
    public void deselect() {
        // The center is the pixel left margin plus half the current width; for example, margin 100
        // and width 400 give centerX 300.
        this.centerX = this.getPositionX() + width / (float) 2;
        this.centerY = this.getPositionY() + height / (float) 2;
    }

    @Override
    public void scale(float scale) {
        this.density = scale;

        // Example: pictureWidth 200, scaleFactor 1.5 and scale 2 give width 600, and positionX 75
        // maps back to x 150.
        this.width = (pictureWidth * scaleFactor) * scale;
        this.height = (pictureHeight * scaleFactor) * scale;

        final float x = (positionX * scale);
        final float y = (positionY * scale);

        this.updateBounds(width, height, x, y);
    }

    @Override
    public void scaleText(float scale) {
        // The zoom is cumulative, so two calls with 1.1 leave scaleFactor at 1.21.
        this.scaleFactor *= scale;

        this.width = (pictureWidth * scaleFactor) * density;
        this.height = (pictureHeight * scaleFactor) * density;

        // The center stays fixed: centerX 300 with a new width of 480 gives x = 60, and positionX
        // = 30 at density 2. Before any deselect call, the center is 0,0.
        final float x = centerX - width / (float) 2;
        final float y = centerY - height / (float) 2;

        this.positionX = x / density;
        this.positionY = y / density;

        this.updateBounds(width, height, x, y);
    }

    /**
     * Mark view as touched.
     */
    public void markTouched() {
        this.touched = true;

        invalidate();
    }

    /**
     * Update view bitmap.
     */
    public void refreshPicture() {
        // picture must already be set; update runs before its bitmap is handed to the view.
        this.getPicture().update();

        this.setImageBitmap(picture.getBitmap());
    }

    public void updateBounds(float width, float height, float x, float y) {
        final RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // The new params take the new pixel size, take left and top from x and y, and copy right
        // and bottom from the current params.
        final ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);

        params.setMargins((int) x, (int) y, currentParams.rightMargin, currentParams.bottomMargin);

        this.setLayoutParams(params);
    }

    public void loadPicture(BackgroundPicture picture, int pictureWidth, int pictureHeight) {
        this.picture = picture;

        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;

        // Loading starts over at zoom 1 with the current density, so the size becomes the given
        // picture size times density.
        this.scaleFactor = 1.0f;

        this.width = (pictureWidth * scaleFactor) * density;
        this.height = (pictureHeight * scaleFactor) * density;

        this.setImageBitmap(picture.getBitmap());
        this.updateSize(width, height);
    }

    public void updateSize(float width, float height) {
        final RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        final ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);

        params.setMargins(currentParams.leftMargin, currentParams.topMargin, currentParams.rightMargin, currentParams.bottomMargin);

        this.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (selected) {
            // Left and top stay 0, so the stroke outlines the view's whole area.
            this.bounds.right = this.getWidth();
            this.bounds.bottom = this.getHeight();

            canvas.drawRect(bounds, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking with 0xff drops the pointer index; markTouched runs only on a down event while
        // touched is still false.
        if (((event.getAction() & 0xff) == MotionEvent.ACTION_DOWN) && !touched) {
            this.markTouched();
        }

        invalidate();
        // Returning false leaves the event unconsumed, so a down event falls through to the parent
        // and the rest of that gesture is not delivered here.
        return false;
    }

    @Override
    public void setItemSelected(boolean selected) {
        this.selected = selected;

        invalidate();
    }

    public void setPicture(Bitmap bitmap) {
        // The bitmap is wrapped without changing pictureWidth, pictureHeight, scaleFactor or the
        // layout size.
        this.picture = new BackgroundPicture(bitmap);

        this.setImageBitmap(picture.getBitmap());
    }

    public void setPicture(BackgroundPicture picture) {
        // The bitmap's pixel dimensions serve as the picture size, and zoom resets to 1.
        loadPicture(picture, picture.getBitmap().getWidth(), picture.getBitmap().getHeight());
    }

    public void setParentView(View view) {
        this.parentView = view;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return super.getLayoutParams();
    }

    public View getParentView() {
        return this.parentView;
    }

    public BackgroundPicture getPicture() {
        return picture;
    }

    public int getPositionX() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // This value is in pixels, unlike the positionX field, which is divided by density.
        return layoutParams.leftMargin;
    }

    public int getPositionY() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        return layoutParams.topMargin;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }
}
