/*
 * Shows premium feature icons in an endlessly repeating list. While the list has items it reports
 * Integer.MAX_VALUE positions and maps each one back onto the real list with a modulo. ListAdapter
 * holds the items and diffs them with FeatureDiffCallback, and each cell shows only the feature's
 * icon resource.
 */
package com.solvonex.memasik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.data.Feature;

import java.util.Objects;

public final class PremiumContentAdapter extends ListAdapter<Feature, RecyclerView.ViewHolder> {

    public PremiumContentAdapter() {
        super(new PremiumContentAdapter.FeatureDiffCallback());
    }

    @Override
    public int getItemCount() {
        // An empty list must report 0; otherwise the modulo in onBindViewHolder would divide by
        // zero.
        if (getCurrentList().isEmpty()) {
            return 0;
        }
        return Integer.MAX_VALUE; // Большое число для иллюзии бесконечной прокрутки
    }

    @Override
    public PremViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_for_premium_item, parent, false);
        return new PremViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PremiumContentAdapter.PremViewHolder premHolder = (PremiumContentAdapter.PremViewHolder) holder;
        // Wraps the position onto the real list: with three features, position 7 shows item 1.
        Feature feature = getItem(position % getCurrentList().size());
        premHolder.bind(feature.getIconResource());
    }

    /**
     * Two features count as the same item when their icon resources match; equals then decides
     * whether the cell needs rebinding.
     */
    public static final class FeatureDiffCallback extends DiffUtil.ItemCallback<Feature> {

        public boolean areItemsTheSame(Feature oldItem, Feature newItem) {
            return oldItem.getIconResource() == newItem.getIconResource();
        }

        public boolean areContentsTheSame(Feature oldItem, Feature newItem) {
            return Objects.equals(oldItem, newItem);
        }
    }

    public final class PremViewHolder extends RecyclerView.ViewHolder {

        private final ImageView itemImage;
        public PremViewHolder(View itemView) {
            super(itemView);
            itemImage = (ImageView) itemView.findViewById(R.id.iv_premium);
        }

        public ImageView getItemImage() {
            return itemImage;
        }

        /**
         * Takes a drawable resource id rather than a Feature.
         */
        public void bind(int feature) {
            itemImage.setImageResource(feature);
        }
    }
}
