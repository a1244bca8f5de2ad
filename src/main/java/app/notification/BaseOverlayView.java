/*
 * Abstract RelativeLayout base whose constructor passes null as the context.
 */
package app.notification;

import android.widget.RelativeLayout;

public abstract class BaseOverlayView extends RelativeLayout {
    protected BaseOverlayView() {
        super(null);
    }
}
