/*
 * Checks that BindAdapter, given a Binder that maps Integer items to ColorViewHolder on the
 * color_item layout, binds each colour row against the font colour stored in AppPreferences and
 * reports row clicks to its listener. The test calls createViewHolder and bindViewHolder itself
 * for every position, with a plain FrameLayout as parent, so no RecyclerView or layout pass is
 * involved.
 */
package com.solvonex.memasik.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.viewholder.ColorViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class BindAdapterTest {

    /** The editor's colour list, joined as DrawScreenView joins it: each row is bound by its holder. */
    @Test
    public void colourRowsAreBoundAndReportTheirClicks() {
        // Wrapping the application in AppTheme gives the inflated rows a themed context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        AppPreferences settings = new AppPreferences(context);
        // The stored font colour equals the second entry of the list below, so row 1 is the one
        // expected to carry the selection mark.
        settings.setFontColor(-16777216);
        BindAdapter adapter = new BindAdapter() {
            @Override
            public ArrayList map(ArrayList arrayList) {
                // The anonymous map adds the only Binder, so every Integer item gets a
                // ColorViewHolder.
                arrayList.add(new Binder(Integer.class, ColorViewHolder.class, R.layout.color_item));
                return arrayList;
            }
        };
        // The preferences are handed to the adapter as extra data; the selection check below
        // depends on the colour set in them.
        adapter.addData(settings);
        adapter.setShouldInflateFromParent(false);
        adapter.setList(Arrays.asList(-1, -16777216, -5316));
        List<Object> clicks = new ArrayList<>();
        // Each click is recorded as data and position joined by "@", so a click on row 2 yields
        // "-5316@2".
        adapter.setListener((data, position) -> clicks.add(data + "@" + position));

        FrameLayout parent = new FrameLayout(context);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created for the view type the adapter reports at that position, then
            // bound to the same position.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }

        // Only the stored font colour carries the selection mark; paid colours (from 2 on) a crown
        // only without the base feature, which every account has.
        assertEquals(View.GONE, rows.get(0).itemView.findViewById(R.id.select_color_selection).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).itemView.findViewById(R.id.select_color_selection).getVisibility());
        assertEquals(View.GONE, rows.get(2).itemView.findViewById(R.id.color_item_crown).getVisibility());
        rows.get(2).itemView.performClick();
        // Exactly one click was recorded, carrying the third colour and its index.
        assertEquals(Arrays.asList("-5316@2"), clicks);
    }
}
