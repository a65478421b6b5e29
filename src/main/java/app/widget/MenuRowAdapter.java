package app.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.menu.adapter.MenuItem2;

import java.util.List;

/**
 * RecyclerView base for rows built from MenuItem2 items. itemList holds the items and rowItems the
 * rows that are bound (the same list here). A row click checks its item and clears the others.
 */
public abstract class MenuRowAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener, View.OnLongClickListener {

    protected final List<MenuItem2> itemList;
    protected List<MenuItem2> rowItems;
    protected final int selectedColor;
    protected boolean selectable = true;

    public MenuRowAdapter(List<MenuItem2> items, int selectedColor) {
        this.itemList = items;
        this.rowItems = items;
        this.selectedColor = selectedColor;
    }

    public abstract List<MenuItem2> getItems();

    @Override
    public int getItemCount() {
        return rowItems == null ? 0 : rowItems.size();
    }

    public MenuItem2 getItemAt(int position) {
        return itemList.get(position);
    }

    /**
     * Keeps the item on the row for the click listeners and shows the checked row highlighted.
     */
    protected void bindRow(View row, MenuItem2 item, int position) {
        try {
            row.setTag(item);
            row.setBackgroundResource(item.isChecked() ? selectedColor : 0);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void checkRow(View row) {
        try {
            if (!selectable) return;
            Object tag = row.getTag();
            if (!(tag instanceof MenuItem2)) return;
            for (MenuItem2 item : rowItems) {
                item.setChecked(item == tag);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        checkRow(v);
    }

    @Override
    public boolean onLongClick(View v) {
        checkRow(v);
        return true;
    }
}
