/*
 * Shows premium features as an endlessly repeating list, reporting Integer.MAX_VALUE positions
 * while non-empty and wrapping each position onto the real list with a modulo. The feature whose
 * icon is gif_av gets view type 0 and an image-only layout; all others get type 1, with an icon
 * and a caption. getItemViewType and onBindViewHolder wrap positions the same way, so each holder
 * receives a feature of the kind it was created for. The colorful_fonts caption is painted with a
 * diagonal gradient shader.
 */
package com.solvonex.memasik.adapter;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.data.Feature;

import java.util.Objects;

public final class PremiumFeaturesAdapter extends ListAdapter<Feature, RecyclerView.ViewHolder> {

    public PremiumFeaturesAdapter() {
        super(new PremiumFeaturesAdapter.FeatureDiffCallback());
    }

    @Override
    public int getItemCount() {
        // Returning 0 when the list is empty keeps getItemViewType and binding from taking a
        // modulo by zero.
        return getCurrentList().isEmpty() ? 0 : Integer.MAX_VALUE; // Большое число для иллюзии бесконечной прокрутки
    }

    @Override
    public int getItemViewType(int position) {
        // With four features, position 9 maps to item 1; the type is 0 only when that item's icon
        // is gif_av.
        Feature feature = getItem(position % getCurrentList().size());
        if (feature.getIconResource() == R.drawable.gif_av) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feature_gif_item_list, parent, false);
            return new PremiumFeaturesAdapter.PremGifViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feature_item_list, parent, false);
            return new PremiumFeaturesAdapter.PremViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's own type, set from getItemViewType, so each cast matches the
        // holder built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case 0:
                PremiumFeaturesAdapter.PremGifViewHolder gifHolder = (PremiumFeaturesAdapter.PremGifViewHolder) holder;
                Feature gif = getItem(position % getCurrentList().size());
                gifHolder.bind(gif.getIconResource());
                return;
            case 1:
                PremiumFeaturesAdapter.PremViewHolder featureHolder = (PremiumFeaturesAdapter.PremViewHolder) holder;
                Feature feature = (Feature) this.getItem(position % getCurrentList().size());
                featureHolder.bind(feature);
                return;
        }
    }

    /**
     * Items match by icon resource, so two features sharing an icon are treated as one item; full
     * equality decides rebinding.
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
        private final TextView itemText;
        public PremViewHolder(View itemView) {
            super(itemView);
            itemImage = (ImageView) itemView.findViewById(R.id.iv_feature_img);
            itemText = (TextView) itemView.findViewById(R.id.tv_feature);
        }

        public ImageView getItemImage() {
            return itemImage;
        }

        public TextView getItemText() {
            return itemText;
        }

        /**
         * Used only for type-1 cells, so every feature reaching here has an icon and may or may
         * not have a caption.
         */
        public void bind(Feature feature) {
            this.itemImage.setImageResource(feature.getIconResource());
            if (feature.getStringResource() != null) {
                this.itemText.setText(feature.getStringResource());
                // Clears any gradient left from an earlier binding, since this holder may have
                // shown colorful_fonts before.
                itemText.getPaint().setShader(null);
                // Текст colorful_fonts рисуется градиентом
                if (feature.getStringResource() == R.string.colorful_fonts) {
                    setGradient();
                }
            } else {
                // With no string resource the caption is emptied, so text from a recycled binding
                // does not remain.
                this.itemText.setText("");

            }
        }

        /**
         * Measures the text already set, so it must run after setText. The gradient runs from the
         * top-left corner to (text width, text size), going from pink to yellow and repeating
         * beyond that box.
         */
        public void setGradient() {
            float textWidth = itemText.getPaint().measureText(itemText.getText().toString());
            float textHeight = itemText.getTextSize();

            LinearGradient gradient = new LinearGradient(
                    0f, 0f, textWidth, textHeight,
                    Color.parseColor("#E91EC9"), Color.parseColor("#FFEA2D"),
                    Shader.TileMode.REPEAT);

            itemText.getPaint().setShader(gradient);

        }
    }

    /**
     * Holder for the gif_av feature, showing only its image.
     */
    public final class PremGifViewHolder extends RecyclerView.ViewHolder {

        private final ImageView itemGif;
        public PremGifViewHolder(View itemView) {
            super(itemView);
            itemGif = (ImageView) itemView.findViewById(R.id.iv_feature_gif);
        }

        public ImageView getItemGif() {
            return itemGif;
        }

        public void bind(int feature) {
            itemGif.setImageResource(feature);
        }
    }
}
