/*
 * Extends Path with an integer bounding box of the points given to moveTo and lineTo. Curves added
 * by other Path methods don't touch it, so callers extend it themselves.
 */
package app.editor;

import android.graphics.Path;
import android.graphics.Rect;

public class BoundedPath extends Path {

    /**
     * Starts inverted so the first point sets every edge; until then width and height are
     * negative.
     */
    private Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);

    public void extendBottom(int y) {
        if(bounds.bottom < y)bounds.bottom = y;
    }

    public void extendLeft(int x) {
        if(bounds.left > x) bounds.left = x;
        if(bounds.left < 0) bounds.left = 0;
    }

    public void extend(int x, int y) {
        extendLeft(x);
        extendRight(x);

        extendTop(y);
        extendBottom(y);
    }

    public void extendRight(int x) {
        if(bounds.right < x)bounds.right = x;
    }

    public void extendTop(int y) {
        if(bounds.top > y)bounds.top = y;
        if(bounds.top < 0)bounds.top = 0;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        extend((int)x, (int)y);
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        extend((int)x, (int)y);
    }

    public Rect getBounds() {
        return bounds;
    }
}
