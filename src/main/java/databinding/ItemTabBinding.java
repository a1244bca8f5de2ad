/*
 * Binds the custom view of one tab: inflate builds the item_tab layout unattached and caches its
 * icon and title, found by the iv_tab and tv_tab ids.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.memasik.R;

/** Holds the views of layout/item_tab.xml. */
public final class ItemTabBinding {
    private final View root;
    public final ImageView icon;
    public final TextView title;

    private ItemTabBinding(View root) {
        this.root = root;
        icon = root.findViewById(R.id.iv_tab);
        title = root.findViewById(R.id.tv_tab);
    }

    public static ItemTabBinding inflate(LayoutInflater inflater) {
        // The root is not attached, so the caller must attach getRoot itself.
        return new ItemTabBinding(inflater.inflate(R.layout.item_tab, null, false));
    }

    public View getRoot() {
        return root;
    }
}
