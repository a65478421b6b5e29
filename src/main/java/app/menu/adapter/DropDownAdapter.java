/*
 * Spinner adapter whose first item acts as a placeholder. getView shows any item, index 0
 * included, in the closed spinner, while getDropDownView collapses row 0 so it cannot be picked
 * from the open list. The row at selectedPosition gets a tinted background in the open list.
 */
package app.menu.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.SpinnerItem;

import java.util.List;

import net.zalrifen.games.app.R;

public class DropDownAdapter extends ArrayAdapter<SpinnerItem> {
    private final int defaultIndex = 0;
    private final List<SpinnerItem> items; // Data items list
    public String label, hint;
    /**
     * -1 matches no row, so no drop-down row is tinted until a caller sets it.
     */
    public int selectedPosition = -1;

    public DropDownAdapter(Activity context, int layoutResId, List<SpinnerItem> items) {
        super(context, layoutResId, items);
        this.items = items;

        label = null;
        hint = null;
    }

    @Override
    public SpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        // Hide the first row in the drop-down list
        if (position == defaultIndex) {
            // A GONE, zero-height TextView keeps the placeholder out of the open list; convertView
            // is never reused by this method, so a collapsed view is never handed back for a real
            // item.
            TextView textView = new TextView(getContext());
            textView.setVisibility(View.GONE);
            textView.setHeight(0);
            view = textView;
        }
        else {
            view = super.getDropDownView(position, null, parent);
        }

        if (position == selectedPosition) {
            view.setBackgroundResource(R.color.menu_item_selected);
        } else {
            // Resource 0 clears the background, undoing a tint left from an earlier selection.
            view.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
