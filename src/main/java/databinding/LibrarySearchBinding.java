/*
 * Binds the library search results layout. inflate builds it unattached, and the constructor
 * caches by id the result list, the empty text, the no-connection panel with its retry button, the
 * pull-to-refresh container, the header and the back button. The binding only holds these
 * references; showing or hiding the states is left to its caller.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvonex.memasik.R;

/** Holds the views of layout/library_search.xml. */
public final class LibrarySearchBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final TextView emptyView;
    public final LinearLayout noConnectionView;
    public final SwipeRefreshLayout swipeRefresh;
    public final LinearLayout headerView;
    public final ImageView backButton;
    public final TextView retryButton;

    /**
     * Each findViewById searches the whole tree under root, so nested views such as the retry
     * button are found directly.
     */
    private LibrarySearchBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
        emptyView = root.findViewById(R.id.empty_view);
        noConnectionView = root.findViewById(R.id.no_connection_view);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        headerView = root.findViewById(R.id.header_view);
        backButton = root.findViewById(R.id.back_button);
        retryButton = root.findViewById(R.id.retry_button);
    }

    public static LibrarySearchBinding inflate(LayoutInflater inflater) {
        return new LibrarySearchBinding(inflater.inflate(R.layout.library_search, null, false));
    }

    public View getRoot() {
        return root;
    }
}
