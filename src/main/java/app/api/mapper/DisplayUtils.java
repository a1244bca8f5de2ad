/*
 * Converts density-independent units to pixels using the system display metrics, or a given
 * Context's metrics in one overload. Density is densityDpi divided by the 160 dpi baseline, so at
 * 480 dpi 10 dp becomes 30 pixels.
 */
package app.api.mapper;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class DisplayUtils {
    public static float getDensity() {
        return getDisplayMetrics().densityDpi / 160.0F;
    }

    public static float getScreenHeight() {
        return (float) getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidth() {
        return (float)getDisplayMetrics().widthPixels;
    }

    public static float dpToPixels(float dp) {
        return dp * (getDisplayMetrics().densityDpi / 160.0F);
    }

    public static float dpToPixels(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * The cast truncates toward zero, so 10.9 pixels becomes 10.
     */
    public static int dpToPixelsInt(float dp) {
        return (int)(dp * getDensity());
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
