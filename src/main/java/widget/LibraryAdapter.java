/*
 * A tab title that keeps two colours, a plain one and a selected one, and shows whichever matches
 * its selected flag. setTextColor and setSelectedTextColor store a colour and repaint only when
 * that colour is the one in use. select and deselect flip the flag, swap the shown colour and
 * toggle bold, so colours can be set before or after selection and the right one still shows.
 */
package widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.solvonex.memasik.R;

/** One tab of TabView: its title, in the selected colour while selected. */
public class LibraryAdapter extends AppCompatTextView {
    private int textColor;
    private int selectedTextColor;
    private boolean selected;

    public LibraryAdapter(Context context, String title) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives every tab an equal share of a horizontal LinearLayout row.
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // Read before any setTextColor call, so deselect has a colour to go back to even if none
        // is ever set.
        textColor = getCurrentTextColor();
        selectedTextColor = ContextCompat.getColor(context, R.color.tab_selected);
    }

    /** The size is in pixels, as TabView reads it from a dimension. */
    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        // While the tab is selected, the new plain colour is only stored for deselect and is not
        // shown.
        super.setTextColor(selected ? selectedTextColor : color);
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        if (selected) super.setTextColor(color);
    }

    public void select() {
        selected = true;
        super.setTextColor(selectedTextColor);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public void deselect() {
        selected = false;
        super.setTextColor(textColor);
        // Typeface.create with NORMAL derives a non-bold face from the current one, which undoes
        // the bold that select added.
        setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
    }
}
