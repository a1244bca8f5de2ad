/*
 * Shows a grid of items whose image link is converted by MemeUtils.toDisplayUri and loaded
 * center-cropped. The selection is a single index in the field selected, where -1 means none. Taps
 * change it only when the adapter was built selectable, and the two getters read the id or image
 * link of the selected item. Each tap rebinds only the old and new selected rows, so the selection
 * overlay follows the index.
 */
package com.solvonex.memasik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Sticker;
import com.solvonex.memasik.images.ImageLoader;

import java.util.List;

import app.api.mapper.MemeUtils;

/**
 * The grid of SavedMemeActivity: saved images (tab 0) or favourite posts (tab 1). With selection
 * on, a tap selects one item (a second tap clears it); SavedMemeActivity shares or deletes it.
 */
public class SavedMemesAdapter<T extends Sticker> extends RecyclerView.Adapter<SavedMemesAdapter.MemeViewHolder> {
    private final Activity activity;
    private final List<T> items;
    private final boolean selectable;
    /**
     * Index into items, or -1 when nothing is selected. Both getters return their empty value in
     * the -1 case.
     */
    private int selected = -1;

    public SavedMemesAdapter(Activity activity, List<T> items, boolean selectable) {
        this.activity = activity;
        this.items = items;
        this.selectable = selectable;
    }

    /** The selected favourite post's id, or -1. */
    public int getSelectedPostId() {
        // With selected 2, this returns items.get(2).getId(). With selected -1, it returns -1
        // without touching the list.
        return selected >= 0 ? items.get(selected).getId() : -1;
    }

    /** The selected saved image's path or link, or "". */
    public String getSelectedUri() {
        return selected >= 0 ? items.get(selected).getImageLink() : "";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemeViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_saved_meme, parent, false));
    }

    @Override
    public void onBindViewHolder(MemeViewHolder holder, int position) {
        ImageLoader.with(activity).load(MemeUtils.toDisplayUri(items.get(position).getImageLink())).centerCrop().into(holder.image);
        holder.selection.setVisibility(position == selected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // When the adapter is not selectable, taps do nothing and selected stays -1.
            if (!selectable) return;
            int previous = selected;
            // With selected 2, tapping row 5 sets it to 5 and rebinds rows 2 and 5. Tapping row 5
            // again sets it to -1 and rebinds row 5, which hides its overlay.
            selected = previous == position ? -1 : position;
            if (previous >= 0) notifyItemChanged(previous);
            notifyItemChanged(position);
        });
    }

    static class MemeViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View selection;

        MemeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_saved_meme);
            selection = itemView.findViewById(R.id.saved_meme_selected);
        }
    }
}
