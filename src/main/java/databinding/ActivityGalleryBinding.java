/*
 * Binds the gallery screen layout. inflate creates it unattached, and the constructor caches each
 * child view by id in a public final field: the close, gallery and camera buttons, the image grid,
 * the empty text, and the permission panel with its two actions. An id absent from the layout
 * leaves its field null. The stored lifecycle owner is only kept for callers to read.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;

/** Holds the views of layout/activity_gallery.xml. */
public final class ActivityGalleryBinding {
    private final View root;
    public final ImageView closeButton;
    public final ImageView galleryButton;
    public final ImageView cameraButton;
    public final RecyclerView recyclerView;
    public final TextView emptyView;
    public final LinearLayout permissionLayout;
    public final TextView requestPermissionButton;
    public final TextView manageAccessButton;
    private LifecycleOwner lifecycleOwner;

    private ActivityGalleryBinding(View root) {
        this.root = root;
        closeButton = root.findViewById(R.id.close_button);
        galleryButton = root.findViewById(R.id.gallery_button);
        cameraButton = root.findViewById(R.id.camera_button);
        recyclerView = root.findViewById(R.id.recycler_view);
        emptyView = root.findViewById(R.id.empty_view);
        permissionLayout = root.findViewById(R.id.permission_layout);
        requestPermissionButton = root.findViewById(R.id.request_permission_button);
        manageAccessButton = root.findViewById(R.id.manage_access_button);
    }

    public static ActivityGalleryBinding inflate(LayoutInflater inflater) {
        // The view is inflated with no parent and is not attached, so the caller must place
        // getRoot into its window or container.
        return new ActivityGalleryBinding(inflater.inflate(R.layout.activity_gallery, null, false));
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
