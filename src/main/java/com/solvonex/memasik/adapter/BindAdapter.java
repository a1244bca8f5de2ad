/*
 * Multi-type RecyclerView adapter in which subclasses list Binder entries in map, each tying a
 * data class to a holder class and layout. getItemViewType picks the first Binder whose data class
 * fits the item. onCreateViewHolder then builds that Binder's holder by reflection and hands it
 * this adapter. onBindViewHolder calls the holder's bind with the item, position, listener and
 * adapter. Alongside the item list it keeps an ObjectStore of extra values reachable through the
 * adapter, and every change to either one notifies the whole data set.
 */
package com.solvonex.memasik.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.mapper.ItemClickListener;
import app.api.mapper.ObjectStore;

public abstract class BindAdapter extends RecyclerView.Adapter {
  private List<Object> list = new ArrayList<>();
  private ItemClickListener event;
  protected ObjectStore otherData = new ObjectStore();
  protected ArrayList<Binder> map;
  private boolean shouldInflateFromParent = true;
  /**
   * Called once from the constructor, before subclass field initializers have run, so
   * implementations must not read subclass fields; the returned list defines the view types.
   */
  public abstract ArrayList<Binder> map(ArrayList<Binder> maps);

  public BindAdapter() {
    map = map(new ArrayList<Binder>());
  }

  public void clearList() {
    list = new ArrayList<>();
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return getList().size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    // Every holder this adapter creates is a BindViewHolder, so the cast holds for its own
    // holders.
    onBindViewHolder((BindViewHolder) holder, i);
  }

  public void onBindViewHolder(BindViewHolder holder, int i) {
    holder.bind(getList().get(i), i, event, this);
  }

  @Override
  public BindViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

    // The view type is an index into map as set by getItemViewType; a type of -1, for an item no
    // Binder matches, makes this lookup throw.
    Binder binder = map.get(i);

    try {
      BindViewHolder bindViewHolder;
      // Inflating against the parent with attachToRoot false keeps the layout root's layout
      // parameters; passing null drops them.
      if(shouldInflateFromParent) {
        // The holder class needs a constructor taking one View; a non-static inner holder class
        // has no such constructor, so lookup fails.
        bindViewHolder =  (BindViewHolder) binder.getHolderClass().getDeclaredConstructor(View.class).newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(binder.getLayout(), viewGroup, false));
      } else {
        bindViewHolder =  (BindViewHolder) binder.getHolderClass().getDeclaredConstructor(View.class).newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(binder.getLayout(), null));
      }
      // Set before the holder is returned, so it can reach the adapter and its shared data outside
      // bind.
      bindViewHolder.setAdapter(this);

      return bindViewHolder;

    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;

  }

  // View type is the index of the first binder whose data class matches the item, or -1.
  @Override
  public int getItemViewType(int position) {
    // Order matters. With binders for String then Object, an item "a" gets type 0 and an item 5
    // gets type 1; putting Object first would give every item type 0.
    for(int i = 0; i < map.size(); i++) {
      Binder binder = map.get(i);
      if (binder.getDataClass().isInstance(getList().get(position)))
        return i;
    }
    return -1;
  }

  public void remove(Object model) {
    getList().remove(model);
    notifyDataSetChanged();
  }

  public void remove(int position) {
    getList().remove(position);
    notifyDataSetChanged();
  }

  public void addData(Object... data) {
    // Goes into the ObjectStore, separate from the rows; notifying redraws every row so holders
    // can read the new values.
    otherData.add(data);
    notifyDataSetChanged();
  }

  /**
   * A List<Object> argument selects the List overload below; a list of another element type, such
   * as List<String>, matches this varargs form and is passed as a single element.
   */
  public void setData(Object... data) {
    otherData.setAll(data);
    notifyDataSetChanged();
  }

  /**
   * Appends to the current list in place, unlike setList, which replaces it with a copy.
   */
  public void add(List<?> list) {
    getList().addAll(list);
    notifyDataSetChanged();
  }

  public void add(Object item) {
    getList().add(item);
    notifyDataSetChanged();
  }

  public <Q extends BindAdapter> Q setListener(ItemClickListener eventListener) {
    event = eventListener;
    return (Q) this;
  }

  public <Q extends BindAdapter> Q setList(List<?> nList) {
    list = new ArrayList<>();
    list.addAll(nList);
    notifyDataSetChanged();
    return (Q) this;
  }

  public void setData(List<Object> objects) {
    otherData.setItems(objects);
    notifyDataSetChanged();
  }

  public void replaceData(Object data) {
    otherData.replaceOrAdd(data);
    notifyDataSetChanged();
  }

  public List<Object> getAll() {
    return otherData.getItems();
  }

  public <T extends Object> T getData(Class<T> type) {
    return (T) otherData.get(type);
  }

  public <Q extends BindAdapter> Q setList(Object[] nList) {
    return setList(Arrays.asList(nList));
  }

  public List<Object> getList() {
    return list;
  }

  /**
   * Base for holders created by BindAdapter; keeps the item view as root and its context for the
   * resource helpers below.
   */
  public static abstract class BindViewHolder<T> extends RecyclerView.ViewHolder {
    public Context context;
    protected View root;
    protected BindAdapter adapter;

    public BindViewHolder(View itemView) {
      super(itemView);
      context = itemView.getContext();
      root = itemView;
    }

    public void setAdapter(BindAdapter adapter) {
      this.adapter = adapter;
    }

    public abstract void bind(T data, int position, ItemClickListener eventListener, BindAdapter adapter);

    /**
     * Forwards a click to the listener passed into bind, and does nothing when that listener is
     * null.
     */
    protected void onClick(T data, int position, ItemClickListener event) {
      if(event != null) {
        event.onItemClick(data, position);
      }
    }

    public Drawable getDrawable(int res) {
      return context.getResources().getDrawable(res);
    }

    public int getColor(int res) {
      return context.getResources().getColor(res);
    }

    public String getString(int res) {
      return context.getResources().getString(res);
    }
  }

  /**
   * Non-static inner class, so each Binder must be created from an adapter instance, such as
   * inside map().
   */
  public class Binder {
    private Class dataClass;
    private int layout;
    private Class holderClass;

    public <T extends BindViewHolder> Binder(Class dataClass, Class<T> holderClass, int layout) {
      this.layout = layout;
      this.dataClass = dataClass;
      this.holderClass = holderClass;
    }

    public Class getDataClass() {
      return dataClass;
    }

    public Class getHolderClass() {
      return holderClass;
    }

    public int getLayout() {
      return layout;
    }

    public void setDataClass(Class dataClass) {
      this.dataClass = dataClass;
    }

    public <T extends BindViewHolder> void setHolderClass(Class<T> holderClass) {
      this.holderClass = holderClass;
    }

    public void setLayout(int layout) {
      this.layout = layout;
    }
  }

  public boolean isShouldInflateFromParent() {
    return shouldInflateFromParent;
  }

  public void setShouldInflateFromParent(boolean shouldInflateFromParent) {
    this.shouldInflateFromParent = shouldInflateFromParent;
  }

  public ObjectStore getGlobalData() {
    return otherData;
  }
}
