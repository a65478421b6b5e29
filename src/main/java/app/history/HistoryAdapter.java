package app.history;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.NavItem;
import app.menu.adapter.MenuItem2;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;

/**
 * Rows of the history page. Location rows are bound by AppRowBinder and web rows by
 * AppRowRenderer; both read payTitle and emptyState from here. Each row keeps its bound position
 * in priority, which selectItem takes.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private final AppCompatActivity activity;
    private final boolean allowEdit;
    private final List<MenuItem2> allItems;
    private List<MenuItem2> items;
    private int selectedPosition = -1;

    public final String payTitle;
    public final EmptyState emptyState;

    public static class EmptyState {
        public String noLocationText;
        public String unknownPlace;
        public String unknownZone;
        public String unknownCountry;
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final View menuButton;
        public final TextView urlText;
        public final TextView titleText;
        public final TextView dateText;
        public final Button locationButton;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.historyIcon);
            menuButton = itemView.findViewById(R.id.history_item_menu_id);
            urlText = itemView.findViewById(R.id.web_url_id);
            titleText = itemView.findViewById(R.id.web_title_id);
            dateText = itemView.findViewById(R.id.web_datetime_id);
            locationButton = itemView.findViewById(R.id.location_item_id);
        }
    }

    public HistoryAdapter(AppCompatActivity activity, List<MenuItem2> items, boolean allowEdit) {
        this.activity = activity;
        this.allowEdit = allowEdit;
        this.allItems = items;
        this.items = new ArrayList<>(items);
        payTitle = activity.getString(R.string.history_pay_title);
        emptyState = new EmptyState();
        emptyState.noLocationText = activity.getString(R.string.no_loc_addr);
        emptyState.unknownPlace = activity.getString(R.string.history_unknown_place);
        emptyState.unknownZone = activity.getString(R.string.history_unknown_zone);
        emptyState.unknownCountry = activity.getString(R.string.history_unknown_country);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        try {
            MenuItem2 item = items.get(position);
            item.priority = position;
            holder.itemView.setBackgroundResource(position == selectedPosition ? R.color.menu_item_selected : 0);
            if ("location".equals(item.headline)) {
                new AppRowBinder(activity, this, holder, item, allowEdit);
            } else {
                new AppRowRenderer(activity, this, holder, item, allowEdit);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void selectItem(int position) {
        if (position < 0 || position == selectedPosition) return;
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0) notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    /**
     * Rows past the free ones open this notice instead of their link or location.
     */
    public void showPayNotice() {
        try {
            NavItem navItem = new NavItem(activity, activity.getString(R.string.abc_need_subscribe), 0, "his-1010");
            navItem.retries = 1;
            ViewUtils.showErrorInfo(navItem);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Gives the row the address looked up for it on the map.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateTitle(MenuItem2 row, String address) {
        try {
            for (int i = 0; i < items.size(); i++) {
                MenuItem2 item = items.get(i);
                if (item == row || (item.latitude == row.latitude && item.longitude == row.longitude)) {
                    item.alias = address;
                    notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Keeps the rows whose link, title or address contains the query (case-insensitive).
     */
    @SuppressLint("NotifyDataSetChanged")
    public void filter(CharSequence query) {
        String q = query == null ? "" : query.toString().trim().toLowerCase();
        List<MenuItem2> filtered = new ArrayList<>();
        for (MenuItem2 item : allItems) {
            if (q.equals("") || contains(item.region, q) || contains(item.title, q) || contains(item.alias, q))
                filtered.add(item);
        }
        items = filtered;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query);
    }

    public void clearSearch() {
        try {
            EditText search = activity.findViewById(R.id.bar_search_edit_id);
            if (search != null) search.setText("");
            filter("");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
