/*
 * Saves, copies, lists and deletes meme images across app-private storage, the public
 * Pictures/Memasik folder and the MediaStore. Each Async method starts a new thread that runs one
 * private worker. Those workers hand a File or Uri to ResponseCallback.onResponse on that
 * background thread, and only after the write succeeded; on failure the callback is not called.
 * The cache helpers write timestamp-named JPEGs into a folder under getFilesDir and then pass them
 * through ImageCompressor. Path hashes computed at class load serve as bucket ids when listing
 * images.
 */
package app.api.mapper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ImageStore {

    public final static String className = ImageStore.class.getSimpleName();

    /**
     * Computed once at class load from the public Downloads directory; downloadsHash hashes its
     * lowercased path and is the bucket id used by listDownloadImages.
     */
    public final static String downloadsPath
            = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath();
    public final static String downloadsHash = hashName(downloadsPath);

    /**
     * The camera folder under the external storage root, hashed the same way as the other paths.
     */
    public final static String cameraPath
            = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

    public final static String cameraHash  = hashName(cameraPath);

    /**
     * The app's folder under public Pictures; memasikHash is the bucket id that listMemasikImages
     * falls back to before Android Q.
     */
    public final static String memasikPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Memasik";
    public final static String memasikHash = hashName(memasikPath);

    /**
     * Runs saveWatermarkToCache on a new thread, so the callback fires on that thread too; UI work
     * inside it must be posted to the main thread.
     */
    public static void saveImageAsync(Context context, Bitmap bitmap, boolean removeWatermark, ResponseCallback responseCallback) {
        new Thread( () -> saveWatermarkToCache(removeWatermark, responseCallback, context, bitmap)).start();
    }
    /**
     * folder is appended to the public Pictures path by saveToFolder, so it needs a leading
     * separator.
     */
    public static void saveBitmapToFolderAsync(Bitmap bitmap, String folder, String name, ResponseCallback responseCallback) {
        new Thread( () -> saveToFolder(folder, name, bitmap, responseCallback)).start();
    }
    public static void saveBitmapAsync(Bitmap bitmap, ResponseCallback responseCallback) {
        new Thread( () -> saveToPicturesDir(bitmap, responseCallback) ).start();
    }
    /**
     * The copy keeps the source bytes unchanged but always names the destination with a .jpeg
     * timestamp name, whatever the source format.
     */
    public static void copyFileAsync(String path, ResponseCallback responseCallback) {
        new Thread( () -> copyToPicturesDir(path, responseCallback) ).start();
    }


    /**
     * Uses the MediaStore.insertImage path on a background thread.
     */
    public static void insertImageAsync(Context context, Bitmap bitmap, String title, String description, ResponseCallback responseCallback) {
        new Thread( () -> insertBitmapIntoGallery(context, bitmap, responseCallback) ).start();
    }
    /**
     * Needs Android Q or later, because VOLUME_EXTERNAL_PRIMARY and RELATIVE_PATH exist only from
     * there, and it runs on the caller's thread. The row is inserted first to get a Uri, then JPEG
     * bytes at quality 100 are streamed into it. If writing fails, the half-made row is deleted so
     * no empty entry stays in the gallery.
     */
    public static void saveBitmapToMediaStore(Context context, Bitmap bitmap, ResponseCallback responseCallback ) {

        String filename =  MemeUtils.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".jpeg";
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // DIRECTORY_PICTURES is a folder name, not a full path, so this yields the relative path
        // Pictures/Memasik, and a trailing separator is added for RELATIVE_PATH.
        File path = new File(Environment.DIRECTORY_PICTURES, "Memasik");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, path + File.separator);
        Uri item = context.getContentResolver().insert(collection, values);
        try {
            try (OutputStream stream = context.getContentResolver().openOutputStream(item)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            responseCallback.onResponse(item);
        }
        catch (Exception e) {
            if (item != null) {
                context.getContentResolver().delete(item, null, null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Follows the same insert-then-write flow as saveBitmapToMediaStore, but the image is decoded
     * from filePath with ImageDecoder. A missing file throws FileNotFoundException into the same
     * catch, which removes the inserted row.
     */
    public static void saveFileToMediaStore(Context context, String filePath, ResponseCallback responseCallback ) {

        String filename =  MemeUtils.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".jpeg";
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        File path = new File(Environment.DIRECTORY_PICTURES, "Memasik");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, path + File.separator);
        Uri item = context.getContentResolver().insert(collection, values);
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(filePath));
            if(new File(filePath).exists()) {
                Bitmap bitmap = ImageDecoder.decodeBitmap(source);
                OutputStream stream = context.getContentResolver().openOutputStream(item);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
                responseCallback.onResponse(item);
            }
            else {
                throw new FileNotFoundException(filePath);
            }
        }
        catch (Exception e) {
            if (item != null) {
                context.getContentResolver().delete(item, null, null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Results land in the MemUpload folder, which clearUploads removes.
     */
    public static void compressForUploadAsync(Context context, Bitmap bitmap, ResponseCallback responseCallback) {
        new Thread( () -> compressForUpload(responseCallback, context, bitmap)).start();
    }

    /**
     * Deletes the whole MemCache folder under getFilesDir, the folder that saveImageAsync writes
     * into.
     */
    public static void clearCache(Context context) {
        deleteFilesDir(context, "/MemCache");
    }
    /**
     * path is appended directly to the files directory, so it must begin with a separator, as the
     * MemCache and MemUpload callers do.
     */
    public static void deleteFilesDir(Context context, String path) {
        File directory = new File(context.getFilesDir().getAbsolutePath() + path);
        if(directory.exists()) {
            deleteRecursively(directory);
        }
    }
    public static void clearUploads(Context context) {
        deleteFilesDir(context, "/MemUpload");
    }

    /**
     * Errors are printed, not thrown; the result tells whether the copy succeeded.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        // Streams in 1 KB chunks; try-with-resources closes both streams even when a read or write
        // fails.
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        }
        catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies until read returns a non-positive count. The input stream is not closed here, so the
     * caller owns it. Errors are logged and swallowed, which can leave a partial file.
     */
    public static void writeStreamToFile(InputStream input, File file) {
        try {
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[4 * 1024];
                int read;

                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            }
        }
        catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Deletes children depth-first and stops at the first failure, leaving the remaining entries
     * in place; a plain file skips the loop and is deleted directly.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(directory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return directory.delete();
    }
    /**
     * Copies a content Uri into getFilesDir under the provider's display name. getName strips
     * directory parts, and the canonical parent check rejects names such as ".." that would
     * resolve outside getFilesDir. When no name is found, String.valueOf turns null into the
     * literal name "null". The File is returned whether or not the copy succeeded.
     */
    public static File copyUriToCache(Context context, Uri uri) {

        String displayName = new File(String.valueOf(queryDisplayName(context, uri))).getName();
        File file = new File(context.getFilesDir().getPath() + File.separatorChar + displayName);
        try(InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(context.getFilesDir().getCanonicalFile())) {
                throw new IOException("Invalid file name: " + displayName);
            }
            writeStreamToFile(inputStream, file);
        }
        catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
        return file;
    }
    /**
     * Queries images whose BUCKET_ID equals name and returns their DATA file paths. Each row is
     * inserted at index 0, so the list comes back in reverse cursor order. A null cursor gives an
     * empty list.
     */
    public static List<String> listBucketImages(Context context, String name) {

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATA
        };
        String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] selectionArgs = new String[] { name };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null );
        if (cursor != null) {
            ArrayList<String> result = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                do {
                    String data = cursor.getString(dataColumn);
                    result.add(0, data);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
        return new ArrayList<String>();
    }
    public static List<String> listMemasikImages(Context context) {

        // From Android Q on, the app folder is matched by RELATIVE_PATH and results are content
        // Uri strings built from _ID. Older versions fall back to the bucket-id lookup, which
        // returns file paths instead, so callers get different string forms by version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri collection;
             collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            String [] projection = new String [] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.SIZE
            };
            String selection = MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
            String[] selectionArgs = new String[] { "%Pictures/Memasik/%" };
            // Display names use the yyyy_MM_dd_HH_mm_ss pattern, so descending name order puts the
            // newest saves first; the LIKE pattern also matches subfolders below Pictures/Memasik.
            String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
            List<String> result = new ArrayList<>();
            try (Cursor cursor = context.getContentResolver().query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            )) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    Uri itemUri = ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , id);
                    result.add(itemUri.toString());
                }
            }
            return result;
        }
        else {
            return listBucketImages(context, memasikHash);
        }
    }
    public static List<String> listDownloadImages(Context context) {
        return listBucketImages(context, downloadsHash);
    }

    /**
     * Passes quality 100 to the cache writer, whose ImageCompressor pass then re-encodes at 70.
     */
    private static void saveWatermarkToCache(boolean removeWatermark, ResponseCallback responseCallback, Context context, Bitmap bitmap) {
        try {
            responseCallback.onResponse(compressToCacheWithSuffix(context, 100, "/MemCache",
                    removeWatermark ? "watermark" : "no_watermark", bitmap)
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void saveToPicturesDir(Bitmap bitmap, ResponseCallback responseCallback) {
        // The name has one-second resolution, so two saves within the same second target the same
        // file and the later one overwrites it.
        String filename =  MemeUtils.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".jpeg";
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Memasik");
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File memphisFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Memasik/" + filename);
        OutputStream fOutputStream;
        try {
            fOutputStream = new FileOutputStream(memphisFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            fOutputStream.close();
            responseCallback.onResponse(memphisFile);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void copyToPicturesDir(String path, ResponseCallback responseCallback) {
        String filename =  MemeUtils.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".jpeg";
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Memasik");
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File memphisFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Memasik/" + filename);
        // The callback runs only when the copy succeeded.
        if (copyFile(path, memphisFile.getAbsolutePath())) {
            responseCallback.onResponse(memphisFile);
        }
    }

    private static void saveToFolder(String folderPath, String filename, Bitmap bitmap, ResponseCallback responseCallback) {

        // folderPath is appended directly to the public Pictures path, so it needs a leading
        // separator, for example "/Memasik".
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + folderPath);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File memphisFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + folderPath + "/" + filename);
        OutputStream fOutputStream;
        try {
            fOutputStream = new FileOutputStream(memphisFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            fOutputStream.close();
            responseCallback.onResponse(memphisFile);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void insertBitmapIntoGallery(Context context, Bitmap bitmap, ResponseCallback responseCallback) {

        // insertImage stores the bitmap itself and returns the new row's Uri as a string. A null
        // result returns without calling the callback. Otherwise the bitmap is written to that Uri
        // a second time at quality 100.
        String contentUriPath = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                bitmap,
                "IMG_"+ System.currentTimeMillis(),
                null
        );
        if (contentUriPath == null) {
            return;
        }

        Uri item = Uri.parse(contentUriPath);
        try {
            OutputStream stream = context.getContentResolver().openOutputStream(item);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            responseCallback.onResponse(item);
        }
        catch (Exception e) {
            if (item != null) {
                context.getContentResolver().delete(item, null, null);
            }
            e.printStackTrace();
        }
    }
    /**
     * Only IOException is caught here; any other exception propagates out of the background
     * thread.
     */
    private static void compressForUpload(ResponseCallback responseCallback, Context context, Bitmap bitmap) {
        try {
            responseCallback.onResponse(compressToCache(context, 100, "/MemUpload", bitmap));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the provider gives no cursor, has no DISPLAY_NAME column or has no rows;
     * try-with-resources closes the cursor on every path.
     */
    private static String queryDisplayName(Context context, Uri contentUri) {
        try (Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex == -1 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(nameIndex);
        }
    }
    /**
     * An empty suffix gives plain timestamp file names.
     */
    public static File compressToCache(Context context, int quality, String folderName, Bitmap bitmap) throws IOException {
        return compressToCacheWithSuffix(context, quality, folderName, "", bitmap);
    }
    /**
     * Writes the bitmap at the given quality into folderName under getFilesDir, then hands that
     * file to ImageCompressor. ImageCompressor downsamples it toward 1080x1350 and re-encodes it
     * at 70 into the cache images folder. The returned file is that second copy; the first stays
     * in folderName. Example: a 4000x3000 bitmap gets sample size 2 and is stored as 2000x1500.
     */
    public static File compressToCacheWithSuffix(Context context, int quality, String folderName, String suffix, Bitmap bitmap) throws IOException {
        String filename =  MemeUtils.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + suffix + ".jpeg";
        File folder = new File(context.getFilesDir().getAbsolutePath() + folderName);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File memphisFile = new File(folder.getAbsolutePath() + "/" + filename);
        // Any older file with the same name is removed and recreated empty before writing.
        if (memphisFile.exists() && memphisFile.isFile()) {
            memphisFile.delete();
        }
        memphisFile.createNewFile();

        try (FileOutputStream fos = new FileOutputStream(folder.getAbsolutePath() + "/" + filename)) {
            // Compresses into memory first, then writes the whole byte array to the file in one
            // call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            byte[] bitmapdata = bos.toByteArray();

            fos.write(bitmapdata);
        }
        Log.d("sssss", "size image=" + memphisFile.length() / 1024);
        File compressedFile = new ImageCompressor(context)
                .setMaxHeight(1350)
                .setMaxWidth(1080)
                .setFormat(Bitmap.CompressFormat.JPEG)
                .setQuality(70)
                .compressFile(memphisFile);
        Log.d("sssss", "size image compress="+ compressedFile.length() / 1024);

        return compressedFile;
    }
    /**
     * Lowercases before hashing, so paths differing only in case map to the same value; the result
     * is String.hashCode as decimal text and may be negative.
     */
    public static String hashName(String name) {
        return String.valueOf(name.toLowerCase().hashCode());
    }
}
