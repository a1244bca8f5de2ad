/*
 * Shows or hides the soft keyboard through the InputMethodManager taken from a view's context.
 * hideKeyboard finds the focused view of an activity's window and hands it to hideSoftInput.
 */
package app.api.mapper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils {

    public static void hideKeyboard(Context context) {
        if (context == null) {
            return;
        }
        // The context must be an Activity, or the cast throws ClassCastException; when no view has
        // focus, nothing happens.
        View currentView = ((Activity) context).getWindow().getCurrentFocus();
        if (currentView != null) {
            KeyboardUtils.hideSoftInput(currentView);
        }
    }
    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
}
