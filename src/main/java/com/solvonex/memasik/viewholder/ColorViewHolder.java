/*
 * Binds one color value in a color picker list: picks a circle drawable, shows a crown for items
 * after the first two when the base feature is off, marks the item matching the stored font color,
 * and reports clicks with the color and position.
 */
package com.solvonex.memasik.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;

import app.api.mapper.ItemClickListener;
import storage.AppPreferences;

public class ColorViewHolder extends BindAdapter.BindViewHolder<Integer> {

    public ColorViewHolder(View rootView) {
        super(rootView);
    }

    @Override
    public void bind(Integer data, int position, ItemClickListener clickListener, BindAdapter adapter) {
        final AppPreferences preferences = adapter.getData(AppPreferences.class);
        ImageView circleImage = itemView.findViewById(R.id.color_item_circle);
        ImageView crownImage = itemView.findViewById(R.id.color_item_crown);
        ImageView selectedImage = itemView.findViewById(R.id.select_color_selection);

        // The values -1 and -16777216 get their own stroked oval drawables; clearing the filter
        // removes a tint left by an earlier bind of the same view.
        if (data == -1) {
            circleImage.setImageDrawable(getDrawable(R.drawable.white_oval_stroke_1));
            circleImage.clearColorFilter();
        } else if (data == -16777216) {
            circleImage.setImageDrawable(getDrawable(R.drawable.black_oval_stroke_1));
            circleImage.clearColorFilter();
        } else {
            circleImage.setImageDrawable(getDrawable(R.drawable.oval));
            circleImage.setColorFilter(data);
        }

        // Positions 0 and 1 never show the crown.
        if (position > 1 && !preferences.isBaseFeatureEnabled()) {
            crownImage.setVisibility(View.VISIBLE);
        } else {
            crownImage.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(data, position);
            }
        });
        if (preferences.getFontColor() == data) {
            selectedImage.setVisibility(View.VISIBLE);
            // For -1 the selection mark gets a fixed tint instead of the item's own value.
            if (data == -1) {
                selectedImage.setColorFilter(-5066062);
            } else {
                selectedImage.setColorFilter(data);
            }
        } else {
            selectedImage.setVisibility(View.GONE);
        }
    }
}
