/*
 * Shows a row of category icons: three fixed cells (gallery, search, and a plus button that opens
 * StickerPacksActivity), then one cell per Pack, and an optional refresh cell when the list is
 * empty. Adapter positions are shifted by three, so the fixed cells map to indices -3, -2 and -1
 * and the packs map to 0 and up. selectedItem uses the same shifted indexing and decides which
 * cell gets the yellow tint. Every change to the selection, the refresh flag or search visibility
 * redraws the whole list with notifyDataSetChanged.
 */
package com.solvonex.memasik.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.StickerPacksActivity;
import com.solvonex.memasik.api.response.Pack;

import app.api.mapper.DisplayUtils;

import java.util.List;

public class PackAdapter extends BaseAdapter<PackAdapter.PackViewHolder, Pack> {

    /**
     * Selection index in the same shifted space as adapterPos; starting at -3 means the gallery
     * cell is highlighted until something else is chosen.
     */
    private int selectedItem = -3;

    /**
     * Goes through the overridden setList, so a non-empty initial list also clears the refresh
     * flag.
     */
    public PackAdapter(List<Pack> list) {
        setList(list);
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the parent's context for the color lookups made while binding.
        context = parent.getContext();
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new PackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PackViewHolder holder = (PackViewHolder) viewHolder;
        // Shifts past the three fixed cells: positions 0, 1 and 2 become -3, -2 and -1, and
        // position 3 becomes pack index 0. For example, position 5 binds pack 2.
        int adapterPos = position - 3;

        // This check comes first, so when refresh is on but packs exist, index 0 still shows the
        // first pack and the refresh branch is never reached.
        if (adapterPos >= 0 && adapterPos < getList().size()) {
            // Обычная картинка
            Pack pack = getList().get(adapterPos);
            com.solvonex.memasik.images.ImageLoader.with(holder.image)
                    .load(pack.getImageLink())
                    .centerCrop()
                    .into(holder.image);

            // The listener captures this cell's pack and index. It reports the click before moving
            // the highlight through select, and does nothing when no event listener is set.
            holder.image.setOnClickListener(v -> {
                if (event != null) {
                    event.onItemClick(pack, adapterPos);
                    select(pack);
                }
            });

            // The tint is set or cleared on every bind because holders are recycled and may still
            // carry another cell's filter.
            if (selectedItem == adapterPos) {
                holder.image.setColorFilter(
                        ContextCompat.getColor(context, R.color.bright_yellow),
                        PorterDuff.Mode.SRC_IN
                );
            } else {
                holder.image.clearColorFilter();
            }
            // Width is reset on each bind because a recycled holder may come from the search cell,
            // whose width can be 0.
            holder.image
                    .getLayoutParams().width = DisplayUtils.dpToPixelsInt(55.0F);

        } else if (adapterPos == -3) {
            // Кнопка галереи
            com.solvonex.memasik.images.ImageLoader.with(holder.image)
                    .load(R.drawable.ic_gallery_select_draw)
                    .centerCrop()
                    .into(holder.image);

            // Unlike a pack click, this stores the selection and redraws before the listener is
            // told; the listener receives a null pack with index -3.
            holder.image.setOnClickListener(v -> {
                if (event != null) {
                    selectedItem = adapterPos; // отмечаем выбранную кнопку
                    notifyDataSetChanged();    // перерисовываем все иконки
                    event.onItemClick(null, adapterPos);
                }
            });

            if (selectedItem == adapterPos) {
                holder.image.setColorFilter(
                        ContextCompat.getColor(context, R.color.bright_yellow),
                        PorterDuff.Mode.SRC_IN
                );
            } else {
                holder.image.clearColorFilter();
            }
            holder.image
                    .getLayoutParams().width = DisplayUtils.dpToPixelsInt(55.0F);

        } else if (adapterPos == -2) {
            // Кнопка "Поиск"
            com.solvonex.memasik.images.ImageLoader.with(holder.image)
                    .load(R.drawable.ic_loup_draw)
                    .centerCrop()
                    .into(holder.image);

            // Same order as the gallery cell, but it reports index -2 with a null pack.
            holder.image.setOnClickListener(v -> {
                if (event != null) {
                    selectedItem = adapterPos; // отмечаем выбранную кнопку
                    notifyDataSetChanged();
                    event.onItemClick(null, adapterPos);
                }
            });

            if (selectedItem == adapterPos) {
                holder.image.setColorFilter(
                        ContextCompat.getColor(context, R.color.bright_yellow),
                        PorterDuff.Mode.SRC_IN
                );
            } else {
                holder.image.clearColorFilter();
            }
            // When search is hidden, the cell keeps its position but takes zero width, so pack
            // indices after it do not shift.
            if (showSearch) {
                holder.image
                        .getLayoutParams().width = DisplayUtils.dpToPixelsInt(55.0F);
            } else holder.image
                    .getLayoutParams().width = 0;
       } else if (adapterPos == -1) {
            // Кнопка перехода к StickerPacksActivity
            com.solvonex.memasik.images.ImageLoader.with(holder.image)
                    .load(R.drawable.ic_plus_draw)
                    .centerCrop()
                    .into(holder.image);
            // Opens StickerPacksActivity directly, without checking for an event listener or
            // changing the selection.
            holder.image.setOnClickListener(v -> {
                getContext().startActivity(new Intent(getContext(), StickerPacksActivity.class));
            });
            // This cell is always untinted, so a selectedItem of -1 (for example after select with
            // a pack not in the list) highlights nothing.
            holder.image.clearColorFilter();
            holder.image
                    .getLayoutParams().width = DisplayUtils.dpToPixelsInt(55.0F);

        } else if (refresh == 1 && adapterPos == 0) {
            // Reached only when refresh is on and the list is empty, because getItemCount adds
            // this extra cell at position 3 only in that case. A click reports index 0 with a null
            // pack.
            com.solvonex.memasik.images.ImageLoader.with(holder.image)
                    .load("file:///android_asset/refresh_icon.png")
                    .centerCrop()
                    .into(holder.image);
            holder.image.setOnClickListener(v -> {
                if (event != null) {
                    event.onItemClick(null, adapterPos);
                }
            });            holder.image.clearColorFilter();
            holder.image
                    .getLayoutParams().width = DisplayUtils.dpToPixelsInt(55.0F);

        }
    }

    @Override
    public int getItemCount() {
        // Counts three fixed cells, one per pack, and one refresh cell only when refresh is on and
        // the list is empty. Five packs give 8; an empty list with refresh gives 4.
        return getList().size() + 3 + (refresh == 1 && getList().isEmpty() ? 1 : 0);
    }

    /**
     * 1 shows the refresh cell and 0 hides it; these are the only values set here.
     */
    private int refresh;

    public void showRefresh() {
        refresh = 1;
        notifyDataSetChanged();
    }

    public void hideRefresh() {
        refresh = 0;
        notifyDataSetChanged();
    }

    /**
     * Controls only the width of the search cell; the cell itself is always counted.
     */
    private boolean showSearch = false;

    public void showSearch() {
        showSearch = true;
        notifyDataSetChanged();
    }

    public void hideSearch() {
        showSearch = false;
        notifyDataSetChanged();
    }

    /**
     * indexOf matches by equals and returns -1 when the pack is absent; the redraw moves the
     * yellow tint to the new index.
     */
    public void select(Pack pack) {
        selectedItem = getList().indexOf(pack);
        notifyDataSetChanged();
    }
    /**
     * -3 is the gallery cell's index, so this restores the initial selection.
     */
    public void selectLocalImages() {
        selectedItem = -3;
        notifyDataSetChanged();
    }

    /**
     * A non-empty list drops the refresh cell, while an empty or null list leaves the refresh flag
     * as it was. Returns this, cast to the caller's adapter type.
     */
    @Override
    public <Q extends BaseAdapter> Q setList(List<? extends Pack> list) {
        super.setList(list);
        if (list != null && list.size() > 0) {
            hideRefresh();
        }
        return (Q) this;
    }

    /**
     * Holds the single ImageView from item_category that every kind of cell reuses.
     */
    public static class PackViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        public PackViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.category_image);
        }
    }

    /**
     * Returns the shifted index: -3 or -2 for the fixed cells, 0 and up for packs, and -1 when
     * select found no match.
     */
    public int getSelection() {
        return selectedItem;
    }
}
