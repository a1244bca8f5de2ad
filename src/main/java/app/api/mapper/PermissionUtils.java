package app.api.mapper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {
    /**
     * Returns true when nothing is missing, always on API below 23. Otherwise it returns false
     * and, only when z is set, requests the missing permissions with request code i. The outcome
     * arrives later in the activity's permission result callback.
     */
    public static boolean requestPermissionsIfNeeded(int i, Activity activity, boolean z, String... strArr) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        ArrayList arrayList = new ArrayList();
        for (String str : strArr) {
            // From API 29, WRITE_EXTERNAL_STORAGE never counts as missing. Zero is
            // PERMISSION_GRANTED.
            if ((Build.VERSION.SDK_INT < 29 || !str.equals("android.permission.WRITE_EXTERNAL_STORAGE")) && activity.checkSelfPermission(str) != 0) {
                arrayList.add(str);
            }
        }
        if (arrayList.size() <= 0) {
            return true;
        }
        String[] strArr2 = new String[arrayList.size()];
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            strArr2[i2] = (String) arrayList.get(i2);
        }
        if (z) {
            activity.requestPermissions(strArr2, i);
        }
        return false;
    }

    /**
     * True only if every listed permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... strArr) {
        boolean z = true;
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for (String checkSelfPermission : strArr) {
            if (context.checkSelfPermission(checkSelfPermission) != 0) {
                z = false;
            }
        }
        return z;
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34+, partial access to user-selected photos also counts as storage
            // permission.
            return hasPermissions(context, "android.permission.READ_MEDIA_IMAGES") || hasPermissions(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return hasPermissions(context, "android.permission.READ_MEDIA_IMAGES");
        }
        return hasPermissions(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    public static boolean requestPermissions(int i, Activity activity, String... strArr) {
        return requestPermissionsIfNeeded(i, activity, true, strArr);
    }
}
