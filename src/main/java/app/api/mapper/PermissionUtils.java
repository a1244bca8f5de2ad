/*
 * Checks and requests runtime permissions, with rules that depend on the API level.
 * requestPermissionsIfNeeded collects the permissions not yet granted and can start the system
 * request; requestPermissions always requests. hasPermissions only checks, and
 * hasStoragePermission picks the image-read permission that fits the running API level. Below API
 * 23 every check here reports granted.
 */
package app.api.mapper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {
    /**
     * Returns true when nothing is missing, always on API below 23. Otherwise it returns false
     * and, only when request is set, requests the missing permissions with requestCode. The outcome
     * arrives later in the activity's permission result callback.
     */
    public static boolean requestPermissionsIfNeeded(int requestCode, Activity activity, boolean request, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // From API 29, WRITE_EXTERNAL_STORAGE never counts as missing.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // This is the nothing-missing case; an empty permissions array also lands here and returns
        // true.
        if (missing.size() <= 0) {
            return true;
        }
        // The list is copied into an array because Activity.requestPermissions takes a String
        // array.
        String[] missingArray = new String[missing.size()];
        for (int index = 0; index < missing.size(); index++) {
            missingArray[index] = missing.get(index);
        }
        if (request) {
            activity.requestPermissions(missingArray, requestCode);
        }
        return false;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Every permission is checked, and a single denial makes the result false. No permissions
        // at all gives true.
        boolean granted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later, the partial photo access granted by
            // READ_MEDIA_VISUAL_USER_SELECTED also counts. API 33 needs READ_MEDIA_IMAGES; older
            // versions need READ_EXTERNAL_STORAGE.
            return hasPermissions(context, "android.permission.READ_MEDIA_IMAGES") || hasPermissions(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissions(context, "android.permission.READ_MEDIA_IMAGES");
        }
        return hasPermissions(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * A true result means everything was already granted, not that the user just accepted. The
     * user's answer arrives only through the activity's permission callback.
     */
    public static boolean requestPermissions(int requestCode, Activity activity, String... permissions) {
        return requestPermissionsIfNeeded(requestCode, activity, true, permissions);
    }
}
