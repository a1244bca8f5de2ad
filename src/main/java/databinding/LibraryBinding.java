/*
 * Binds the library list layout. inflate builds it with no parent, and the constructor keeps its
 * list, search field, back button, loading spinner and empty text, each looked up once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;

/** Holds the views of layout/library.xml. */
public final class LibraryBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final EditText searchField;
    public final ImageView backButton;
    public final ProgressBar loadingView;
    public final TextView emptyView;

    /**
     * Lookups run only here. A field stays null if the layout lacks its id, so any change to the
     * layout's ids needs a matching edit in this constructor.
     */
    private LibraryBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
        searchField = root.findViewById(R.id.search_field);
        backButton = root.findViewById(R.id.back_button);
        loadingView = root.findViewById(R.id.loading_view);
        emptyView = root.findViewById(R.id.empty_view);
    }

    public static LibraryBinding inflate(LayoutInflater inflater) {
        return new LibraryBinding(inflater.inflate(R.layout.library, null, false));
    }

    public View getRoot() {
        return root;
    }
}
