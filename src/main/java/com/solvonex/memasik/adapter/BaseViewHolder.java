/*
 * Abstract RecyclerView holder for rows of type T that caches its item view's context;
 * BaseAdapterViewHolder calls bind with each row's model and the adapter's click listener.
 */
package com.solvonex.memasik.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.api.mapper.ItemClickListener;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder
{
    Context context;

    public BaseViewHolder(View itemView)
    {
        super(itemView);
        context = itemView.getContext();
    }

    Context getContext()
    {
        return context;
    }

    /**
     * Package-private, so only subclasses in this package can override it.
     */
    abstract void bind(T t, ItemClickListener listener);
}
