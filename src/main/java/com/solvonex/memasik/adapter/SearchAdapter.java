package com.solvonex.memasik.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;

/** Holders shared by the search lists. */
public class SearchAdapter {

    /** A section title row (layout item_header). */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public HeaderHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_header);
        }
    }
}
