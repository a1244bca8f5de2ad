/*
 * Binds one font id in a font picker list: the preview comes from AppResources.getDialogDrawable,
 * the selected id is read from the adapter's Integer data, a crown shows after the first two items
 * when the base feature is off, and clicks on the preview report id and position.
 */
package com.solvonex.memasik.viewholder;

import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;

import app.api.mapper.AppResources;
import app.api.mapper.ItemClickListener;
import storage.AppPreferences;

public class FontViewHolder extends BindAdapter.BindViewHolder<Integer> {
    public FontViewHolder(View rootView) {
        super(rootView);
    }

    @Override
    public void bind(Integer data, int position, ItemClickListener clickListener, BindAdapter adapter) {
        final AppPreferences appPreferences = adapter.getData(AppPreferences.class);

        // The currently selected font id, compared with this item's id below to show the selection
        // marker.
        int fontResource = adapter.getData(Integer.class);
        ImageView background = root.findViewById(R.id.font_item_background);
        View crownImage = root.findViewById(R.id.font_item_crown);
        View selector = root.findViewById(R.id.font_item_selected);

        // Clips the preview image to the view's outline shape.
        background.setClipToOutline(true);
        background.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                AppResources.getDialogDrawable(data), null));

        background.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onItemClick(data, position);
            }
        });
        if (position > 1 && !appPreferences.isBaseFeatureEnabled()) {
            crownImage.setVisibility(View.VISIBLE);
        } else {
            crownImage.setVisibility(View.GONE);
        }
        if (fontResource == data) {
            selector.setVisibility(View.VISIBLE);
        } else {
            selector.setVisibility(View.GONE);
        }
    }

}
