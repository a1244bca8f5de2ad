/*
 * Shows saved items in a three-column grid, with the source picked by the "page_num" argument.
 * Page 0 lists images from ImageStore, converted to stickers, and page 1 lists the favorite posts
 * kept in AppPreferences. onViewCreated reads the arguments and builds the first adapter.
 * onMessage builds a new adapter when a "SAVED_UPDATE" message names this page's index. The two
 * selection getters read from whichever adapter is current.
 */
package com.solvonex.memasik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.SavedMemesAdapter;
import com.solvonex.memasik.api.response.Sticker;

import java.util.ArrayList;

import app.api.mapper.ImageStore;
import storage.AppPreferences;

public class SavedPostsFragment extends ImagePickerFragment {
    private int type;
    /**
     * Defaults to -1, so a fragment created without arguments matches neither page and never gets
     * an adapter.
     */
    private int pageNum=-1;

    private RecyclerView recyclerView;
    private SavedMemesAdapter adapter;
    AppPreferences prefs;

    /**
     * Returns -1 before an adapter exists; getSelectedUri returns an empty string in the same
     * case.
     */
    public int getSelectedPostId() {
        return adapter != null ? adapter.getSelectedPostId() : -1;
    }

    public String getSelectedUri() {
        return adapter != null ? adapter.getSelectedUri() : "";
    }
    @Override
    protected void onMessage(String key, Object object) {
        switch (key){
            case "SAVED_UPDATE":
                if (getActivity() != null && object != null) {
                    // The payload is cast straight to int, so the sender must post an Integer page
                    // index.
                    int position = (int) object;

                    // Each page reacts only to its own index, so an update for page 1 leaves page
                    // 0's grid as it is.
                    if (position == 0 && pageNum == 0) {
                        adapter = new SavedMemesAdapter<>(getActivity(), Sticker.convertToStickers(ImageStore.listMemasikImages(getActivity())), true);
                        recyclerView.setAdapter(adapter);
                    } else if (position == 1 && pageNum == 1) {
                        // This reads prefs, which is only assigned in onViewCreated, so the branch
                        // depends on the view having been created first.
                        if (prefs.getFavoritePosts().getFavouritePosts() != null) {
                            adapter = new SavedMemesAdapter<>(getActivity(), prefs.getFavoritePosts().getFavouritePosts(), true);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter = new SavedMemesAdapter<>(getActivity(), new ArrayList<>(), true);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupProgress(((RelativeLayout) view.findViewById(R.id.saved_posts_root)));
        recyclerView = view.findViewById(R.id.saved_image_list);
        // prefs is created here rather than in a field initializer because it needs the activity,
        // which is available once the view exists.
        prefs = new AppPreferences(getActivity());
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
            pageNum = getArguments().getInt("page_num", -1);
        }
        if (getActivity() != null) {
            // The layout manager is set only when the activity is present, the same condition
            // under which an adapter is attached.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            if (pageNum == 0) {
                adapter = new SavedMemesAdapter<>(getActivity(), Sticker.convertToStickers(ImageStore.listMemasikImages(getActivity())), true);
                recyclerView.setAdapter(adapter);
            } else if (pageNum == 1) {
                if (prefs.getFavoritePosts().getFavouritePosts() != null) {
                    adapter = new SavedMemesAdapter<>(getActivity(), prefs.getFavoritePosts().getFavouritePosts(), true);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter = new SavedMemesAdapter<>(getActivity(), new ArrayList<>(), true);
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_saved_posts, null);
        return view;
    }
}
