package com.solvonex.memasik.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;

import java.util.List;

import app.api.mapper.ResponseCallback;
import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;

/**
 * Sticker packs of one StickerPacksActivity tab. While more pages may come, binding the last row
 * asks the listener for the next page with a null pack; a pack tap gives
 * (pack, position); the star toggles the pack in the favourites through the add listener, as a
 * Pair of the pack and true (add) or false (remove).
 */
public class StickerPackAdapter extends BaseAdapter<RecyclerView.ViewHolder, Pack> {
    private ResponseCallback<Pair<Pack, Boolean>> addListener;
    private AppPreferences prefs;
    private boolean showProgress = true;

    public void addPacks(List<Pack> packs) {
        getList().addAll(packs);
        notifyDataSetChanged();
    }

    public void setAddListener(ResponseCallback<Pair<Pack, Boolean>> addListener) {
        this.addListener = addListener;
    }

    /** Off once the last page has come: no more pages are asked for. */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new PackViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sticker_pack, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == getList().size() - 1 && showProgress && event != null) {
            event.onItemClick(null, -1);
        }
        if (prefs == null) prefs = new AppPreferences(context);
        PackViewHolder packHolder = (PackViewHolder) holder;
        Pack pack = getList().get(position);

        packHolder.name.setText(pack.getName());
        ImageLoader.with(packHolder.image).load(pack.getImageLink()).into(packHolder.image);

        boolean paid = pack.getType() != null && !Pack.FREE.equals(pack.getType()) && !Pack.DEFAULT.equals(pack.getType())
                && !prefs.getAccount().getBoughtPacks().contains(pack.getId());
        packHolder.price.setVisibility(paid ? View.VISIBLE : View.GONE);
        packHolder.price.setText(pack.getDisplayPrice());

        PacksResponse favorites = prefs.getFavorites();
        boolean favorite = favorites != null && favorites.getById(pack.getId()) != null;
        packHolder.favorite.setImageResource(favorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        packHolder.favorite.setOnClickListener(v -> {
            if (addListener != null) addListener.onResponse(new Pair<>(pack, !favorite));
        });
        packHolder.itemView.setOnClickListener(v -> onClick(pack, position));
    }

    public static class PackViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        ImageView favorite;

        public PackViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_pack_image);
            name = itemView.findViewById(R.id.tv_pack_name);
            price = itemView.findViewById(R.id.tv_pack_price);
            favorite = itemView.findViewById(R.id.iv_pack_favorite);
        }
    }
}
