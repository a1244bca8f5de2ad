/*
 * Maps string ids to views in a Guava bidirectional map, whose put throws if the view is already
 * stored under another id.
 */
package app.api.mapper;

import android.view.View;

import com.google.common.collect.HashBiMap;

public class ViewRegistry {

    private HashBiMap views = HashBiMap.create();

    public void putView(View view, String id) {
        views.put(id, view);
    }
    public View getView(String id) {
        return (View) views.get(id);
    }
}
