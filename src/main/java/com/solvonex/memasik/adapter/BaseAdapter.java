/*
 * Generic RecyclerView adapter base that holds a list of models of type E and an optional click
 * listener; subclasses provide onBindViewHolder. onCreateViewHolder inflates layoutId and builds
 * the holder either by reflection from holderClass or through the overridable getViewHolder. It
 * also records the parent's context for getContext. setList and setListener return the adapter
 * cast to the caller's type so that calls can be chained.
 */
package com.solvonex.memasik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.mapper.ItemClickListener;

public abstract class BaseAdapter<T extends RecyclerView.ViewHolder, E> extends RecyclerView.Adapter
{

    protected Context context;

    protected ItemClickListener event;
    /**
     * Constructors that take a list keep that list object itself, so remove() changes the caller's
     * list; setList instead copies into a new ArrayList.
     */
    private List<E> list = new ArrayList<>();
    private int layoutId;
    private Class<T> holderClass;


    public BaseAdapter(List<E> list, int layoutId)
    {
        this.list = list;
        this.layoutId = layoutId;
    }

    public BaseAdapter() {
        list = new ArrayList<>();
    }

    public BaseAdapter(List<E> list, int layoutId, Class<T> holderClass) {
        this.list = list;
        this.layoutId = layoutId;
        this.holderClass = holderClass;
    }

    public BaseAdapter(int layoutId, Class<T> holderClass) {
        this.list = new ArrayList<>();
        this.layoutId = layoutId;
        this.holderClass = holderClass;
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        public View root;

        public BaseViewHolder(View itemView)
        {
            super(itemView);
            root = itemView;
        }
    }

    public void clearList()
    {
        setList(new ArrayList<E>());
        notifyDataSetChanged();
    }

    protected void onClick(int position)
    {
        // The bounds check drops clicks whose position is past the end, for example a click on a
        // row bound before the list shrank.
        if (event != null && position < getList().size())
            event.onItemClick(getList().get(position), position);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stored here, so getContext only returns a value after the first holder has been created.
        context = parent.getContext();

        // holderClass takes precedence and needs a constructor taking a single View. A non-static
        // inner class's constructor also takes the outer instance, so the lookup fails for it.
        // Reflection failures are printed and fall through to return null.
        if (holderClass != null) {
            try {
                return (T) holderClass.getDeclaredConstructor(View.class)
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
        } else if(layoutId != 0) {
            return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, null));
        }
        return null;
    }

    protected <S extends RecyclerView.ViewHolder> S getViewHolder(View view)
    {
        // The default is a BaseViewHolder whose root is the inflated view; the cast is unchecked,
        // so S must be BaseViewHolder or one of its supertypes.
        return (S) new BaseViewHolder(view);
    }

    protected void onClick(E model, int position)
    {
        if (event != null)
            event.onItemClick(model, position);
    }

    public void remove(E model)
    {
        getList().remove(model);
        notifyDataSetChanged();
    }

    public void remove(int position)
    {
        getList().remove(position);
        notifyDataSetChanged();
    }

    public <Q extends BaseAdapter> Q setListener(ItemClickListener eventListener)
    {
        event = eventListener;
        return (Q) this;
    }

    public <Q extends BaseAdapter> Q setList(List<? extends E> nList)
    {
        // A fresh copy, so later changes to nList do not reach the adapter, and the adapter's
        // removals do not reach nList.
        list = new ArrayList<>();
        list.addAll(nList);
        notifyDataSetChanged();
        return (Q) this;
    }

    public <Q extends BaseAdapter> Q setList(E[] nList)
    {
        // Arrays.asList wraps the array without copying, and setList then copies it, so the caller
        // may reuse the array afterwards.
        return setList(Arrays.asList(nList));
    }

    public Context getContext()
    {
        return context;
    }

    @Override
    public int getItemCount()
    {
        return getList().size();
    }

    public List<E> getList()
    {
        return list;
    }
}
