/*
 * Binds the editor screen layout. inflate creates the view tree with no parent, and the private
 * constructor looks up each child view once by id and keeps it in a public final field. The root
 * ConstraintLayout is exposed twice, through getRoot and as clScreen. The offer banner is wrapped
 * in the nested OfferBanner holder, which finds its own close button under the banner view. A
 * lifecycle owner can be stored and read back, but the binding does nothing else with it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.solvonex.memasik.R;

/** Holds the views of layout/activity_editor.xml. */
public final class ActivityEditorBinding {
    private final ConstraintLayout root;
    public final ConstraintLayout clScreen;
    public final ImageView backButton;
    public final TextView titleText;
    public final ImageView searchButton;
    public final ImageView galleryButton;
    public final ImageView favoritesButton;
    public final LinearLayout searchContainer;
    public final EditText searchText;
    public final ImageView clearSearchButton;
    public final OfferBanner offerBanner;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;
    private LifecycleOwner lifecycleOwner;

    private ActivityEditorBinding(View view) {
        // The cast throws ClassCastException if the layout's root view is not a ConstraintLayout.
        root = (ConstraintLayout) view;
        clScreen = root;
        backButton = root.findViewById(R.id.back_button);
        titleText = root.findViewById(R.id.title_text);
        searchButton = root.findViewById(R.id.search_button);
        galleryButton = root.findViewById(R.id.gallery_button);
        favoritesButton = root.findViewById(R.id.favorites_button);
        searchContainer = root.findViewById(R.id.search_container);
        searchText = root.findViewById(R.id.search_text);
        clearSearchButton = root.findViewById(R.id.clear_search_button);
        // If the offer_banner id is missing, findViewById returns null and the OfferBanner
        // constructor then throws NullPointerException on its own lookup.
        offerBanner = new OfferBanner(root.findViewById(R.id.offer_banner));
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
    }

    public static ActivityEditorBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach set to false, the root gets no layout params from a
        // parent, and the caller must add it to a window or container itself.
        return new ActivityEditorBinding(inflater.inflate(R.layout.activity_editor, null, false));
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /** The limited-offer banner at the bottom of the editor. */
    public static final class OfferBanner {
        private final View root;
        public final ImageView closeButton;

        OfferBanner(View root) {
            this.root = root;
            closeButton = root.findViewById(R.id.offer_close_button);
        }

        public View getRoot() {
            return root;
        }
    }
}
