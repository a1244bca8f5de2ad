package app.picture;

import android.graphics.Bitmap;

/** The bitmap of a canvas background or sticker. */
public class BackgroundPicture {
    private Bitmap bitmap;

    public BackgroundPicture() {
    }

    public BackgroundPicture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap is held as given, so there is nothing to rebuild before StickerView shows it again. */
    public void update() {
    }
}
