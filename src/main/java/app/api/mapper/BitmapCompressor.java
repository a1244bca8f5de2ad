/*
 * Decodes an image file at reduced size, rotates it to match its EXIF orientation and writes it
 * re-encoded to a destination path. compressToFile creates the destination's parent folders and
 * calls decodeSampledBitmap. That method reads the image bounds first, picks a power-of-two sample
 * size from them and then decodes the pixels. compressToFile then compresses the result into the
 * file.
 */
package app.api.mapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Logger;

abstract class BitmapCompressor {

    /**
     * Doubles the factor while both halved dimensions still reach the request, so the decoded
     * image stays at least reqWidth by reqHeight. Example: a 4000x3000 source with request
     * 1080x1350 has halves 2000 and 1500. Factor 1 passes (2000>=1080, 1500>=1350), so the factor
     * becomes 2. Then 1500/2=750 is below 1350, so the result is 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    static File compressToFile(File data, int maxWidth, int maxHeight, Bitmap.CompressFormat compressFormat, int quality, String destFilePath) throws IOException {
        File outputFile = new File(destFilePath);
        File parentDir = outputFile.getParentFile();
        // getParentFile returns null for a bare file name, so destFilePath must include a folder.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        Bitmap bitmap = decodeSampledBitmap(data, maxWidth, maxHeight);
        // decodeSampledBitmap returns null when the file cannot be decoded; turning that into an
        // IOException gives callers a single failure path.
        if (bitmap == null) {
            throw new IOException("Failed to decode image - " + data.getAbsolutePath());
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFilePath);
            bitmap.compress(compressFormat, quality, outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
        return new File(destFilePath);
    }

    static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) throws IOException {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight without allocating pixels; the sample
        // size is chosen from them before the real decode below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        int orientation;
        ExifInterface exif;
        exif = new ExifInterface(imageFile.getAbsolutePath());
        // EXIF values 6, 3 and 8 are rotated by 90, 180 and 270 degrees; any other value,
        // including the default 0 for a missing tag, leaves the matrix as identity.
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        Matrix matrix = new Matrix();
        if (orientation == 6) {
            matrix.postRotate(90);
        }
        else if (orientation == 3) {
            matrix.postRotate(180);
        }
        else if (orientation == 8) {
            matrix.postRotate(270);
        }
        if(scaledBitmap == null) {
            Logger.error("Failed to decode resource - " + imageFile.getAbsolutePath());
            return null;
        }
        else {
            // createBitmap applies the rotation with filtering; for 90 and 270 degrees the
            // returned width and height are swapped relative to the decoded bitmap.
            return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        }
    }
}
