/*
 * Launches Android share and browser intents. For media, a background thread builds an ACTION_SEND
 * intent that carries a FileProvider content URI for the file and a fixed share text. It then
 * posts to the UI thread to open a chooser, which reports the picked app to
 * ApplicationSelectorReceiver where the platform supports it. Text sharing and URL opening start
 * their intents directly on the caller's thread. In each flow, an optional package name narrows
 * the target app.
 */
package app.api.mapper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solvonex.memasik.ApplicationSelectorReceiver;
import com.solvonex.memasik.R;

import java.io.File;

public abstract class ShareUtils {
    /**
     * This must run on the UI thread, which is why prepareShare posts it there. The callback fires
     * right after the chooser is launched, not when sharing finishes.
     */
    private static void startChooser(Activity activity, Intent shareIntent, ResponseCallback callback) {
        Intent intent = new Intent(activity, ApplicationSelectorReceiver.class);
        PendingIntent callbackIntent;
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT where supported, otherwise FLAG_UPDATE_CURRENT only
        if (Build.VERSION.SDK_INT >= 23) {
            callbackIntent = PendingIntent.getBroadcast(activity, 0, intent, 201326592);
        } else {
            callbackIntent = PendingIntent.getBroadcast(activity, 0, intent, 134217728);
        }

        if (Build.VERSION.SDK_INT >= 22) {
            // Request code 1020 identifies this chooser's result in the activity's
            // onActivityResult.
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image", callbackIntent.getIntentSender()), 1020);
            callback.onResponse(null);
        } else {
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image"), 1020);
            callback.onResponse(null);
        }

    }

    private static void prepareShare(boolean isVideo, String packageName, String path, Activity activity, ResponseCallback callback) {
        Intent sendIntent = new Intent("android.intent.action.SEND");
        if (isVideo) {
            sendIntent.setType("video/*");
        } else {
            sendIntent.setType("image/*");
        }

        // A null package leaves the chooser open to every matching app; Snapchat is addressed
        // through an explicit activity component rather than only its package.
        if (packageName != null) {
            if (packageName.equals("com.snapchat.android")) {
                sendIntent.setComponent(new ComponentName("com.snapchat.android", "com.snapchat.android.LandingPageActivity"));
            } else {
                sendIntent.setPackage(packageName);
            }
        }

        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the content
        // URI.
        sendIntent.addFlags(1);
        ContentValues values = new ContentValues();
        if (isVideo) {
            values.put("mime_type", "video/*");
        } else {
            values.put("mime_type", "image/*");
        }

        File file = new File(path);
        // getUriForFile throws IllegalArgumentException on this background thread unless the path
        // lies under a root configured for this provider authority.
        sendIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.solvonex.memasik.provider", file));
        sendIntent.putExtra("android.intent.extra.TEXT", activity.getResources().getString(R.string.share_text));
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ShareUtils.startChooser(activity, sendIntent, callback);
            }
        });
    }

    public static void shareMediaInBackground(String path, boolean isVideo, String packageName, Activity activity, ResponseCallback callback) {
        new Thread(() -> prepareShare(isVideo, packageName, path, activity, callback)).start();
    }

    public static void shareTextToPackage(Context context, String packageName, String text) {
        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", text);
        if (packageName != null) {
            sendIntent.setPackage(packageName);
        }

        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.Share_Link)));
    }

    public static void openUrlInBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, activity.getResources().getString(R.string.Unable_find_browser), 1).show();
        }

    }

    public static void shareImage(String path, Activity activity, ResponseCallback callback) {
        shareMediaInBackground(path, false, null, activity, callback);
    }

    public static void shareText(Context context, String text) {
        shareTextToPackage(context, null, text);
    }
}
