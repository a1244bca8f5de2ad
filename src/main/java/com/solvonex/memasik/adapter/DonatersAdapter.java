/*
 * Shows a list of gifts as rows, each with an image and an "x" count label. The list lives in an
 * AsyncListDiffer that callers reach through getDifferList and submit new lists to. The differ
 * works out what changed and notifies this adapter, so getItemCount and onBindViewHolder always
 * read the differ's current list. Each image is requested through ImageLoader with a bearer
 * Authorization header built from the token given to the constructor.
 */
package com.solvonex.memasik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Gift;
import com.solvonex.memasik.images.ImageLoader;

import java.util.Objects;

/**
 * The gifts one supporter sent to a post, in a row of DonatersActivity: each gift's picture (loaded
 * with the account's token, like the gift shop's) and how many of it were sent.
 */
public class DonatersAdapter extends RecyclerView.Adapter<DonatersAdapter.GiftViewHolder> {
    private final String token;
    /**
     * Rows are matched by gift id, so a gift whose count changes is rebound in place instead of
     * being removed and re-added. Whether contents match depends on Gift.equals.
     */
    private final AsyncListDiffer<Gift> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<Gift>() {
        @Override
        public boolean areItemsTheSame(Gift oldItem, Gift newItem) {
            return Objects.equals(oldItem.getGiftId(), newItem.getGiftId());
        }

        @Override
        public boolean areContentsTheSame(Gift oldItem, Gift newItem) {
            return oldItem.equals(newItem);
        }
    });

    public DonatersAdapter(String token) {
        this.token = token;
    }

    public AsyncListDiffer<Gift> getDifferList() {
        return differ;
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_donater_gift, parent, false));
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        Gift gift = differ.getCurrentList().get(position);
        // The image address is built from the gift id. The Authorization header carries the same
        // token for every row.
        GlideUrl url = new GlideUrl("https://media.example/api/v4/gifts/" + gift.getGiftId() + "/image",
                new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + token).build());
        ImageLoader.with(holder.image).load(url).into(holder.image);
        // A null count is treated as one, and the label shows only for counts above one. For
        // example, count 3 shows "x3", while count 1 or null hides the label.
        int count = gift.getCount() != null ? gift.getCount() : 1;
        holder.count.setText("x" + count);
        holder.count.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    static class GiftViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView count;

        GiftViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_gift);
            count = itemView.findViewById(R.id.tv_gift_count);
        }
    }
}
