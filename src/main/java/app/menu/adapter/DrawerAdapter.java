/*
 * Renders navigation drawer rows from a list of DrawerItem objects, each showing an icon resource
 * and a title. getView inflates a row only when the list offers no recycled view, and keeps the
 * row's ImageView and TextView in a holder stored as the view tag, so a recycled row skips the
 * view lookups.
 */
package app.menu.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLog;
import app.core.DrawerItem;

import java.util.List;

import net.zalrifen.games.app.R;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
    /**
     * Layout inflated for each new row; the same resource is also passed to ArrayAdapter.
     */
    int layoutResId;
    Context context;
    List<DrawerItem> items;

    private static class DrawerViewHolder {
        ImageView icon;
        TextView name;
    }

    /**
     * context must be an Activity, because getView casts it to obtain the layout inflater; objects
     * is kept as items and read directly by position.
     */
    public DrawerAdapter(Context context, int layoutResId, List<DrawerItem> objects) {
        super(context, layoutResId, objects);
        this.layoutResId = layoutResId;
        this.context = context;
        this.items = objects;
    }

    private DrawerViewHolder createViewHolder(View v) {
        try {
            DrawerViewHolder holder = new DrawerViewHolder();
            holder.icon = v.findViewById(R.id.drawer_item_icon);
            holder.name = v.findViewById(R.id.drawer_item_name);

            return holder;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    private DrawerViewHolder getViewHolder(View v) {
        try {
            //view lookup cache stored in tag
            DrawerViewHolder viewHolder = (DrawerViewHolder) v.getTag();
            // A recycled view without a tag gets a holder built and attached here, so later binds
            // of that view reuse it.
            if (viewHolder == null) {
                viewHolder = createViewHolder(v);
                v.setTag(viewHolder);
            }
            return viewHolder;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerViewHolder viewHolder;
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);
            // Holder creation returns null if a lookup throws; the row is then returned unbound
            // instead of failing.
            viewHolder = createViewHolder(v);
            v.setTag(viewHolder);
        } else {
            // recycle existing view
            viewHolder = getViewHolder(v);
        }

        DrawerItem item = items.get(position);
        if (viewHolder != null) {
            viewHolder.icon.setImageResource(item.iconResId);
            viewHolder.name.setText(item.title);
        }
        return v;
    }
}
