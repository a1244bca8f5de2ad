/*
 * Supplies tag suggestions to an auto-complete text view. setData replaces the held PostTag list,
 * and getView shows each tag's phrase in an item_text row. The filter hands back that same list
 * rather than narrowing it by the typed text. setData does not notify observers itself, so the
 * rows change on screen only when the next filter pass publishes its results.
 */
package com.solvonex.memasik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.PostTag;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<PostTag> implements Filterable {

    /**
     * This is the only list the adapter reads: getCount, getItem and getView all index it, so
     * ArrayAdapter's own item storage is never filled here.
     */
    private List<PostTag> mlistData = new ArrayList<>();

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Override
    public PostTag getItem(int position) {
        return mlistData.get(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; only a null convertView inflates item_text, with
        // parent passed for layout params but not attached.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(mlistData.get(position).getTagPhrase());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results empty with count 0, which makes
                // publishResults invalidate the data set. Any non-null text, even empty, returns
                // the whole list with its size.
                if (constraint != null) {
                    {
                        filterResults.values = mlistData;
                        filterResults.count = mlistData.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results, for example from an empty tag list, invalidate the view instead of
                // refreshing it.
                if (results != null && results.count > 0) {
                    AutoSuggestAdapter.this.notifyDataSetChanged();
                } else {
                    AutoSuggestAdapter.this.notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * The entries are copied into the existing list rather than keeping the caller's list, so
     * later changes by the caller are not seen.
     */
    public void setData(List<PostTag> list) {
        mlistData.clear();
        mlistData.addAll(list);
    }

    /**
     * Returns the tag at the given position.
     */
    public PostTag getObject(int position) {
        return mlistData.get(position);
    }
}
