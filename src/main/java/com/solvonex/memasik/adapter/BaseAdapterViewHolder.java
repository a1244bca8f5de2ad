/*
 * RecyclerView adapter that builds every row by reflection from one BaseViewHolder subclass and
 * one layout. Binding calls the holder's bind with the model at that position and the stored click
 * listener. The list is kept by reference in both the constructor and setList, so removals are
 * seen by whoever owns it. The list must be non-null before RecyclerView asks for the item count.
 */
package com.solvonex.memasik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import app.api.mapper.ItemClickListener;

public class BaseAdapterViewHolder<T extends BaseViewHolder, E> extends RecyclerView.Adapter
{
    protected ItemClickListener event;
    private List<E> list;
    private int layoutId;
    private Class<T> viewHolder;

    public BaseAdapterViewHolder(List<E> list, Class<T> viewHolder, int layoutId)
    {
        this.list = list;
        this.layoutId = layoutId;
        this.viewHolder = viewHolder;
    }

    public void remove(E event)
    {
        getList().remove(event);
        notifyDataSetChanged();
    }

    public void setList(List<E> nList)
    {
        list = nList;
        notifyDataSetChanged();
    }

    /**
     * Typed bind step; the framework's untyped onBindViewHolder below casts the holder and
     * forwards here.
     */
    public void onBindViewHolder(T holder, int position)
    {
        holder.bind(getList().get(position), event);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int position)
    {
        try {
            // The holder class needs a constructor taking just a View; if lookup or construction
            // fails, the stack trace is printed and null is returned.
            return viewHolder.getDeclaredConstructor(View.class)
                    .newInstance(LayoutInflater.from(parent.getContext()).inflate(layoutId, null));
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void remove(int position)
    {
        getList().remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return getList().size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast to BaseViewHolder is checked at run time; the cast to T is not.
        onBindViewHolder((T) (BaseViewHolder) holder, i);
    }


    public List<E> getList()
    {
        return list;
    }

    /**
     * Returns this adapter typed as BaseAdapterViewHolder, so Q has no effect on the result type.
     */
    public <Q extends BaseAdapterViewHolder> BaseAdapterViewHolder setListener(ItemClickListener listener)
    {
        event = listener;
        return this;
    }
}
