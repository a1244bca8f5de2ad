/*
 * Asks the media scanner to index one file. The constructor connects, the connected callback
 * starts the scan, and completion disconnects and passes the scanned path to the optional
 * callback.
 */
package app.api.mapper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private File file;
    private ResponseCallback callback;

    public MediaScanCallback(Context context, File file, ResponseCallback callback) {
        this.file = file;
        this.scanner = new MediaScannerConnection(context, this);
        scanner.connect();
        this.callback = callback;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection is released before the callback runs.
        scanner.disconnect();
        if (callback != null) {
            callback.onResponse(path);
        }
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(file.getAbsolutePath(), null);
    }
}
