/*
 * Binds the gallery layout that has the grid, empty text and permission panel of the gallery
 * screen, but not its close, gallery and camera buttons. Each view is found once by id when
 * inflate builds the unattached tree, and this binding keeps no lifecycle owner.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;

/** Holds the views of layout/gallery.xml. */
public final class GalleryBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final TextView emptyView;
    public final LinearLayout permissionLayout;
    public final TextView manageAccessButton;
    public final TextView requestPermissionButton;

    private GalleryBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
        emptyView = root.findViewById(R.id.empty_view);
        permissionLayout = root.findViewById(R.id.permission_layout);
        manageAccessButton = root.findViewById(R.id.manage_access_button);
        requestPermissionButton = root.findViewById(R.id.request_permission_button);
    }

    public static GalleryBinding inflate(LayoutInflater inflater) {
        // An id missing from the inflated layout leaves its field null instead of failing here.
        return new GalleryBinding(inflater.inflate(R.layout.gallery, null, false));
    }

    public View getRoot() {
        return root;
    }
}
