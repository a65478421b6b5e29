/*
 * Binds a list of MenuItem2 entries to rows that each show a title, a body and a formatted time,
 * and catches click and long-press events on the list. Each row's three TextViews are looked up
 * once and cached in a ViewHolder stored as the row's tag, so recycled rows skip the lookup.
 * getView moves the holder through the shared holder field, and the constructor publishes itself
 * through the static instance field. Failures in binding or lookup are written to the error log
 * instead of being thrown.
 */
package app.messages;

import app.core.AppLog;
import app.html.SimpleHtmlFormatter;
import app.menu.adapter.MenuItem2;
import app.ui.AppUtils;
import app.ui.AppUtils2;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import net.zalrifen.games.app.R;

public class MessageListAdapter extends ArrayAdapter<MenuItem2> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Points at the most recently constructed adapter, because the constructor overwrites it each
     * time.
     */
    public static MessageListAdapter instance;

    private final int layoutRes;
    private final AppCompatActivity context;
    private final List<MenuItem2> items;
    /**
     * Holder of the row being bound right now; getView and createHolder both overwrite it.
     */
    private MessageListAdapter.ViewHolder holder;

    public MessageListAdapter(AppCompatActivity activity, int layoutRes, List<MenuItem2> entries) {
        super(activity, layoutRes, entries);

        instance = this;

        this.layoutRes = layoutRes;
        this.context = activity;
        this.items = entries;
    }

    /**
     * Renders markup through SimpleHtmlFormatter, used for the row body.
     */
    public static Spanned toHtml(final String tx) {
        return new SimpleHtmlFormatter(tx, 0.3F).build();
    }

    @Override
    public MenuItem2 getItem(int position) {
        // Reads from the list passed to the constructor, so any change to that list shows up on
        // the next call.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When there is no view to reuse, a new row is inflated with a null root so it is not
        // attached to the parent yet, which getView must not do.
        View view = convertView;
        try {
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);
                holder = createHolder(view);
                view.setTag(holder);
            } else {
                // Clears any background resource a recycled row carried from its earlier position.
                view.setBackgroundResource(0);
                holder = getHolder(view);
            }

            if (holder == null) {
                // Only reached when holder creation or lookup failed and was logged.
                return null;
            }

            MenuItem2 object = items.get(position);

            String time = AppUtils2.formatTimestamp(object.lastUsed);

            // label becomes the title, packageName is rendered as the body, and lastUsed is
            // formatted as the date.
            holder.titleView.setText(AppUtils.htmlToSpannedNoContext(object.label));
            holder.textView.setText(toHtml(object.packageName));
            holder.dateView.setText(time);
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "apa-1000", e);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {

    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Returning true marks the long press as consumed, so no normal click follows it.
        return true;
    }

    /**
     * Stores the new holder in the holder field as well as returning it, and returns null if a
     * lookup throws.
     */
    private ViewHolder createHolder(View view) {
        try {
            holder = new ViewHolder();

            holder.titleView = view.findViewById(R.id.msg_title);
            holder.textView = view.findViewById(R.id.msg_text);
            holder.dateView = view.findViewById(R.id.msg_date);

            return holder;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "apa-1009", e);
        }
        return null;
    }

    private ViewHolder getHolder(View view) {
        try {
            // Rows whose tag has no holder get one built and attached here, so later binds reuse
            // it.
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh == null) {
                vh = createHolder(view);
                view.setTag(vh);
            }
            return vh;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "apa-1010", e);
        }
        return null;
    }

    public static class ViewHolder {
        TextView titleView;
        TextView textView;
        TextView dateView;
    }
}
