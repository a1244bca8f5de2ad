/*
 * Holds resize and encoding settings for BitmapCompressor and writes its results into an images
 * folder under the app cache directory. The setters return this so they can be chained before
 * compressFile or compressFileTo. The defaults are 612x816 and JPEG at quality 80.
 */
package app.api.mapper;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class ImageCompressor {
    private int maxWidth = 612;
    private int maxHeight = 816;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String destDir;

    public ImageCompressor(Context context) {
        destDir = context.getCacheDir().getPath() + File.separator + "images";
    }
    /**
     * Keeps the source file's name, so compressing the same file twice overwrites the earlier
     * cache copy.
     */
    public File compressFile(File data) throws IOException {
        return compressFileTo(data, data.getName());
    }
    public File compressFileTo(File data, String fileName) throws IOException {
        return BitmapCompressor.compressToFile(data, maxWidth, maxHeight, format, quality,
                destDir + File.separator + fileName);
    }
    public ImageCompressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }
    public ImageCompressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }
    public ImageCompressor setFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }
    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }
}
