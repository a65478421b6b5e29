/*
 * Builds the rows of a popup menu for one website entry. Each row shows a MenuItem2 title and,
 * when menuId is positive, the drawable with that id. A tap closes the popup and acts on
 * selectedItem through the WebsitesAdapter by the tapped item's level: 0 opens an edit dialog that
 * reports back to that adapter, and 1 removes the entry from it. Views are reused through a
 * ViewHolder kept in each view's tag.
 */
package app.webblock;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.menu.adapter.MenuItem2;
import app.ui.AppUtils;
import app.ui.ViewUtils;

import java.util.List;

import net.zalrifen.games.app.R;

public class MenuRowAdapter extends ArrayAdapter<MenuItem2> {
    private final int layoutResId;
    private final List<MenuItem2> items;
    private final AppCompatActivity activity;
    private final PopupWindow popupWindow;
    /**
     * The website entry that the menu acts on; it is fixed for the life of this popup and is
     * separate from the tapped menu row.
     */
    private final MenuItem2 selectedItem;
    private final WebsitesAdapter adapter;


    public MenuRowAdapter(AppCompatActivity activity, WebsitesAdapter adapter, PopupWindow popupWindow,
                          int layoutResId, List<MenuItem2> items, MenuItem2 selectedItem) {
        super(activity, layoutResId, items);
        this.layoutResId = layoutResId;
        this.activity = activity;
        this.items = items;
        this.popupWindow = popupWindow;
        this.selectedItem = selectedItem;
        this.adapter = adapter;
    }

    private MenuRowAdapter.ViewHolder createViewHolder(View view) {
        try {
            MenuRowAdapter.ViewHolder holder = new MenuRowAdapter.ViewHolder();
            holder.icon = view.findViewById(R.id.webblock_item_menu_icon_id);
            holder.name = view.findViewById(R.id.webblock_item_menu_name_id);
            return holder;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * A recycled view with no tag gets a new holder, which is stored so later binds find it.
     */
    private MenuRowAdapter.ViewHolder getViewHolder(View view) {
        try {
            MenuRowAdapter.ViewHolder holder = (MenuRowAdapter.ViewHolder) view.getTag();
            if (holder == null) {
                holder = createViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    private void onItemClicked(MenuItem2 item, View view) {
        handleMenuAction(item);
    }

    @Override
    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Binds one menu row. If no holder can be made, the view is returned unfilled.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        try {
            final MenuRowAdapter.ViewHolder holder;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(layoutResId, parent, false);
                holder = createViewHolder(view);
                view.setTag(holder);
            } else {
                holder = getViewHolder(view);
            }
            if (holder == null)
                return view;
            final MenuItem2 item = getItem(position);
            holder.name.setText(item.title);
            // A positive menuId is used as a drawable resource id; zero or below hides the icon.
            if (item.menuId > 0) {
                Drawable drawable = AppUtils.loadDrawable(activity, item.menuId);
                if (drawable != null) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(drawable);
                }
            }
            else {
                holder.icon.setVisibility(View.GONE);
            }
            // The listener is set on every bind, so a recycled view always acts on the item it now
            // shows.
            view.setOnClickListener(v -> onItemClicked(item, v));
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return view;
    }


    public static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    /**
     * Closes the popup before acting. A level other than 0 or 1 does nothing more.
     */
    private void handleMenuAction(MenuItem2 item) {
        try {
            popupWindow.dismiss();
            switch (item.level) {
                case 0: showEditDialog(); break;
                case 1: adapter.remove(selectedItem); break;
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Opens a message dialog of kind 413 that edits selectedItem's secondary text. The adapter is
     * the callback and selectedItem is the listener, so the dialog's result goes back to the
     * websites list.
     */
    private void showEditDialog() {
        try {
            NavItem navItem = new NavItem(activity, activity.getString(R.string.add_current_password), 413);
            navItem.loading = false;
            navItem.retries = 1;
            navItem.enabled = true;
            navItem.visible = false;
            navItem.hint = selectedItem.secondary;
            navItem.callback = adapter;
            navItem.label = activity.getString(R.string.edit_domain);
            navItem.listener = selectedItem;
            ViewUtils.showMessageDialog(activity, navItem, R.drawable.ic_create_black_24dp_v2);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
