/*
 * Loads stored notifications off the UI thread and shows them in the messages list, or shows an
 * empty view when there are none. The constructor hides the views if asked, closes any cursor left
 * by an earlier loader, clears the static adapter and disables the list. onPreExecute then opens a
 * loading dialog and starts a new shared list, and doInBackground queries newest first, fills the
 * list and closes the cursor. onPostExecute builds a new adapter over that shared list and toggles
 * the empty and list views. The static cursor, adapter and list are shared by every loader.
 */
package app.messages;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.MessagesListView;
import net.zalrifen.games.db.DataBaseProvider;

@SuppressLint("StaticFieldLeak")
public class MessageLoader extends AsyncTask<String, String, List<MenuItem2>> {
    private final boolean showProgress;
    private final AppCompatActivity activity;
    /**
     * Static, so a cursor left open by an earlier loader is closed in the next loader's
     * constructor.
     */
    private static Cursor cursor;

    public static MessageListAdapter adapter;

    /**
     * Shared by every loader. A new list is created in onPreExecute, filled in the background,
     * and the new adapter is built over this same list.
     */
    private static List<MenuItem2> messageList;

    private final MessagesListView listView;

    /**
     * Prefix for the titles of expanded type-3 rows; it is loaded in the constructor so it is
     * ready before doInBackground runs.
     */
    private String reportLabel;

    private final boolean hideViews;
    private final View noMessagesView;
    private final View messagesLayout;

    public MessageLoader(AppCompatActivity a, boolean showProgress, boolean hideViews) {
        activity = a;
        this.hideViews = hideViews;

        noMessagesView = activity.findViewById(R.id.no_messages);
        messagesLayout = activity.findViewById(R.id.messages_layout);

        if (hideViews) {
            noMessagesView.setVisibility(View.GONE);
            messagesLayout.setVisibility(View.GONE);
        }

        this.showProgress = showProgress;

        closeCursor();

        listView = activity.findViewById(R.id.messages_list_id);

        // Cleared until onPostExecute assigns the adapter for this load.
        adapter = null;

        // The list stays disabled until onPostExecute turns it back on.
        listView.setEnabled(false);

        loadReportLabel();
    }

    @SuppressLint("Range")
    private List<MenuItem2> loadMessages() {
        try {
            // Guards against a null list in case this runs without onPreExecute having created
            // one.
            if (messageList == null) {
                messageList = new ArrayList<>();
            }

            if (cursor == null) {
                // A null result makes onPostExecute show the empty view, and so does an empty
                // result.
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    int primaryId = cursor.getInt(cursor.getColumnIndex("primary_id"));
                    String title = cursor.getString(cursor.getColumnIndex("notif_title"));
                    String text = cursor.getString(cursor.getColumnIndex("notif_text"));
                    int notifType = cursor.getInt(cursor.getColumnIndex("notif_type"));

                    long timestamp = cursor.getLong(cursor.getColumnIndex("notif_send_timestamp"));

                    boolean ok = true;
                    if (notifType == 2) {
                        // Type 2 titles get a font tag with a fixed color.
                        title = "<font color=" + "#cc0000" + ">" + title + "</font>";
                    } else if (notifType == 3) {
                        // type 3 entries are expanded into several rows
                        ok = false;
                        // The row's text is passed to KidNotificationBuilder. Each notification it
                        // returns becomes its own row with id 0 and the row's timestamp and type.
                        // For example, one type-3 row that yields three notifications adds three
                        // rows and not the raw row.
                        KidNotificationBuilder kidNotificationBuilder = new KidNotificationBuilder(activity, text);
                        List<KidNotification> kidNotificationList = kidNotificationBuilder.buildNotifications();

                        if (kidNotificationList != null) {
                            addEntries(kidNotificationList, timestamp, notifType);
                        }
                    }

                    if (ok) {
                        messageList.add(new MenuItem2(primaryId, text, title, timestamp, notifType));
                    }

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            // If the loop throws, the rows added so far are still returned.
            AppLog.logException(e);
        }

        return messageList;
    }

    private void addEntries(List<KidNotification> kidNotificationList, long timestamp, int notifType) {
        try {
            for (int i = 0; i < kidNotificationList.size(); i++) {
                KidNotification kidNotification = kidNotificationList.get(i);

                // The title is the report label, the name in bold and the date, built as markup.
                String title = reportLabel + " <font color=><b>" + kidNotification.kidName + "</b></font>, " + kidNotification.date;
                String text = kidNotification.message;
                messageList.add(new MenuItem2(0, text, title, timestamp, notifType));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void closeCursor() {
        try {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void refreshAdapter() {
        // do all the stuff after the first time full layout is done
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so the dialog is dismissed once,
                // after the next layout pass.
                listView.removeOnLayoutChangeListener(this); // One time use only

                ViewUtils.dismissDialog();
            }
        });

        // Asking for a redraw makes the list lay out again, which triggers the listener above.
        adapter.notifyDataSetChanged();
    }

    private boolean queryMessages() {
        try {

            // Sorting by notif_send_timestamp DESC puts the newest rows first.
            cursor = DatabaseHelper.query2(activity, DataBaseProvider.NOTIFICATIONS_URI, null, "notif_send_timestamp DESC");

            if (cursor == null) {
                return false;
            }

            // The config entry is written only after the query returned a cursor.
            DatabaseHelper.upsertConfig(activity, "edit_msg_table", "0");

            return true;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    private void setEmptyState(boolean hasData) {
        try {
            if (hasData) {
                noMessagesView.setVisibility(View.GONE);
                messagesLayout.setVisibility(View.VISIBLE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
                messagesLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void loadReportLabel() {
        reportLabel = activity.getString(R.string.abc_day_report);
    }

    @Override
    protected List<MenuItem2> doInBackground(String... params) {

        if (hideViews) {
            try {
                // Only when the views were hidden does the background work wait 300 ms before
                // querying.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // loadMessages runs only if the query opened a cursor. The cursor is closed in every case
        // before the result is returned.
        List<MenuItem2> result = !queryMessages() ? null : loadMessages();
        closeCursor();
        return result;
    }

    @Override
    protected void onPostExecute(List<MenuItem2> m) {
        try {
            listView.setEnabled(true);
            // An empty view still gets an adapter over the shared list, so the list is never left
            // without one.
            if (m == null || m.size() == 0) {

                setEmptyState(false);

                adapter = new MessageListAdapter(activity, R.layout.list_view_row_msg_page, messageList);
                listView.setAdapter(adapter);

                ViewUtils.dismissDialog();

                return;
            }

            setEmptyState(true);

            adapter = new MessageListAdapter(activity, R.layout.list_view_row_msg_page, messageList);
            listView.setAdapter(adapter);

            // Here the dialog is dismissed by the layout listener instead of at once.
            refreshAdapter();
        } catch (Exception e) {
            AppLog.logException(e);

            // Dismissing the dialog on failure keeps it from staying open.
            ViewUtils.dismissDialog();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showProgress) {
            ViewUtils.showLoadingDialog(activity, true, false);
        }

        // A new list is created on the UI thread before the background work fills it, so the
        // list behind the current adapter is left untouched.
        messageList = new ArrayList<>();
    }
}
