/*
 * Inflates layout/notification.xml and looks up its five child views once, so callers read fields
 * instead of calling findViewById.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.solvonex.memasik.R;

/** Holds the views of layout/notification.xml. */
public final class NotificationBinding {
    private final View root;
    public final ConstraintLayout clNotification;
    public final View anchorView;
    public final ImageView ivImage;
    public final TextView btnAction;
    public final TextView tvText;

    private NotificationBinding(View root) {
        this.root = root;
        // A lookup yields null when the layout has no view with that id; the fields are final, so
        // each is set once here.
        clNotification = root.findViewById(R.id.cl_notification);
        anchorView = root.findViewById(R.id.anchor_view);
        ivImage = root.findViewById(R.id.iv_image);
        btnAction = root.findViewById(R.id.btn_action);
        tvText = root.findViewById(R.id.tv_text);
    }

    public static NotificationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false keeps the returned view the layout's own root; when
        // asked, it is then added to parent by hand, which needs a non-null parent.
        View view = inflater.inflate(R.layout.notification, parent, false);
        if (attachToParent) parent.addView(view);
        return new NotificationBinding(view);
    }

    public View getRoot() {
        return root;
    }
}
