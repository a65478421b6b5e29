/*
 * Loads a list of websites off the UI thread and shows it in a filterable list view. The
 * constructor looks up the views and disables the list, and onPreExecute shows a loading dialog.
 * doInBackground reads two content URIs, merging listed domains and extra block entries into
 * MenuItem2 rows. onPostExecute binds them through a WebsitesAdapter, and a one-shot layout
 * listener dismisses the dialog. The static resultCount and adapter outlive the instance, and
 * enableBlockedMode takes effect only if called before the task runs.
 */
package app.webblock;

import app.database.DatabaseHelper;
import app.core.AppLog;
import app.menu.adapter.MenuItem2;
import app.page.SubpageInfoPanel;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.custom_class.CustomEditText;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class WebsiteListTask extends AsyncTask<String, String, List<MenuItem2>>
{
    private final boolean ready;
    /**
     * Row count of the last load; it is reset to 0 in the constructor and whenever loading yields
     * nothing.
     */
    public static int resultCount;
    /**
     * Counts only rows from the first query, not the appended block entries, and stays 0 if that
     * query fails.
     */
    private int websiteCount;
    private final String listTag;
    private final AppCompatActivity myActivity;
    private final CustomEditText searchEdit;
    private final ListView listView;
    /**
     * Replaced on every onPostExecute; the text watcher reads this static field, so typing filters
     * whichever adapter was set last.
     */
    public static WebsitesAdapter adapter;
    /**
     * Stays null until initSearch builds it; once set, it stops the search field from being wired
     * again by this instance.
     */
    private TextWatcher filterWatcher;
    private boolean blockedMode;

    public WebsiteListTask(AppCompatActivity myActivity, String listTag)
    {
        this.ready = false;
        blockedMode = false;
        this.myActivity = myActivity;
        this.listTag = listTag;
        // Both views are looked up here, so the activity's layout must already contain these ids
        // or setEnabled below throws.
        searchEdit = myActivity.findViewById(R.id.bar_search_edit_id);
        WebsiteListTask.resultCount = 0;
        listView = myActivity.findViewById(R.id.websites_list_id);
        // The list stays disabled while loading and is re-enabled at the start of onPostExecute.
        listView.setEnabled(false);
        websiteCount = 0;
        ViewUtils.setScrollListener(myActivity, R.id.websites_list_id, true);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The dialog is closed by the layout listener after binding, or in onPostExecute's catch
        // block on failure.
        ViewUtils.showLoadingDialog(myActivity, true, false);
    }

    @SuppressLint("Range")
    private List<MenuItem2> loadWebsites()
    {
        try
        {
            Uri uri, uri2;

            if (blockedMode)
            {
                uri = DataBaseProvider.demoSocialDomainUri;
                uri2 = DataBaseProvider.demoBlockDomainUri;
            }
            else
            {
                uri = DataBaseProvider.socialDomainUri;
                uri2 = DataBaseProvider.blockDomainUri;
            }

            // First query, ordered by domain_title; a null result aborts the whole load, which
            // leads to the empty page.
            JSONArray objects = DatabaseHelper.queryJson(myActivity, uri, null, "domain_title", null);

            if (objects == null)
                return null;

            // Maps domain_id to domain_block from the second query; with duplicate ids the last
            // row wins, and since rows are sorted by domain_block desc that is the smallest value.
            Map<Integer, Integer> ids = new HashMap<>();

            JSONArray blockedSites = DatabaseHelper.queryJson(myActivity, uri2, null, "domain_block desc, domain_name", null);

            if (blockedSites != null)
            {
                for (int i = 0; i < blockedSites.length(); i++)
                {
                    JSONObject site = JsonUtils.getObjectAt(blockedSites, i);
                    int id = JsonUtils.getInt(site, "domain_id");
                    int block = JsonUtils.getInt(site, "domain_block");
                    ids.put(id, block);
                }
            }

            websiteCount = objects.length();
            List<MenuItem2> result = new ArrayList<>();

            for (int i = 0; i < objects.length(); i++)
            {
                JSONObject info = JsonUtils.getObjectAt(objects, i);
                int id = JsonUtils.getInt(info, "domain_id");
                String name = JsonUtils.getString(info, "domain_title");
                String hyperlinkUrl = JsonUtils.getString(info, "domain_address");

                // Marks a listed domain only when its block value is exactly 1, so a block value
                // of 2 leaves it unchecked.
                boolean checked = isBlocked(id, ids);
                result.add(new MenuItem2(id, name, hyperlinkUrl, checked, true));
            }

            if (blockedSites != null)
            {
                for (int i = 0; i < blockedSites.length(); i++)
                {
                    JSONObject tempObject = JsonUtils.getObjectAt(blockedSites, i);
                    int id = JsonUtils.getInt(tempObject, "domain_id");
                    int social = JsonUtils.getInt(tempObject, "is_social");

                    // Rows with is_social other than 1 are appended after the listed domains, in
                    // the second query's order, using domain_name as both label and address.
                    if (social != 1)
                    {
                        String website = JsonUtils.getString(tempObject, "domain_name");

                        // Here any nonzero block counts as checked, unlike isBlocked: a value of 2
                        // gives true for an appended row.
                        boolean status = JsonUtils.getInt(tempObject, "domain_block") != 0;
                        result.add(new MenuItem2(id, website, website, status, false));
                    }
                }
            }

            // An empty list is returned as null, so "no rows" and a failed query both reach the
            // empty-page branch.
            if (result.size() > 0)
                return result;
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, and the method falls through to return null.
            AppLog.logException(e);
        }

        return null;
    }

    @Override
    protected List<MenuItem2> doInBackground(String... params)
    {
        List<MenuItem2> result = loadWebsites();

        if (result == null)
        {
            WebsiteListTask.resultCount = 0;
            return null;
        }

        WebsiteListTask.resultCount = result.size();
        return result;
    }

    @Override
    protected void onPostExecute(List<MenuItem2> result)
    {
        try
        {
            listView.setEnabled(true);

            // Binds an empty adapter, but the search field is not wired in this branch.
            if (result == null)
            {
                // showing empty page
                adapter = new WebsitesAdapter(myActivity, R.layout.list_view_row_website_page,
                    new ArrayList<>(), listTag, websiteCount, blockedMode);
                listView.setAdapter(adapter);
                attachLayoutListener();
                new SubpageInfoPanel(myActivity, 300L).refresh();
            }
            else
            {
                // Stores a zero error flag under page_websites when rows were loaded.
                if (WebsiteListTask.resultCount > 0)
                    JsonUtils.putStoredString(myActivity, "page_websites", "error", "0");

                adapter = new WebsitesAdapter(myActivity, R.layout.list_view_row_website_page,
                    result, listTag, websiteCount, blockedMode);
                listView.setAdapter(adapter);
                ViewUtils.setViewVisible(myActivity, R.id.webblock_root_id, true);
                attachLayoutListener();
                // Runs the adapter's filter once with an empty query before the search field
                // starts supplying text.
                adapter.getFilter().filter("");
                initSearch();
                new SubpageInfoPanel(myActivity, 300L).refresh();
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            // Closes the dialog here because a failure before binding means the layout listener
            // may never fire.
            ViewUtils.dismissDialog();
        }
    }

    private void initSearch()
    {
        try
        {
            // the search field is wired only once
            if (filterWatcher != null)
                return;

            createTextWatcher();
            // Clears listeners added earlier under other pages, so only this filter reacts to
            // typing.
            searchEdit.detachListeners();
            searchEdit.addListener(filterWatcher, "page_websites");
            searchEdit.setOnKeyListener(WebsiteListTask.this::onSearchKey);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    private void attachLayoutListener()
    {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Removing itself first makes the body run only on the first layout after the
                // adapter is set.
                listView.removeOnLayoutChangeListener(this);
                ViewUtils.dismissDialog();
                View expandableView = myActivity.findViewById(R.id.webblock_savebox_id);
                ViewUtils.animateExpand(expandableView, listView, 0, View.GONE);
            }
        });
        // Notifying the adapter prompts the list to lay out again, which fires the listener above.
        adapter.notifyDataSetChanged();
    }

    private void createTextWatcher()
    {
        try
        {
            filterWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Trims whitespace before filtering, so a query of "  news " filters the same
                    // as "news".
                    CharSequence text = AppUtils2.trimWhitespace(s);
                    adapter.getFilter().filter(text);
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Switches loadWebsites to the demo URIs; it only has an effect if called before execute.
     */
    public void enableBlockedMode()
    {
        blockedMode = true;
    }

    /**
     * Returns true only when the id is present with a value of exactly 1; a null map, an empty map
     * or a missing id gives false.
     */
    private boolean isBlocked(int id, Map<Integer, Integer> map)
    {
        try
        {
            if (map != null && map.size() != 0)
            {
                if (map.containsKey(id))
                    return map.get(id) == 1;
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }

        return false;
    }

    private boolean onSearchKey(View view, int code, KeyEvent keyEvent)
    {
        // Enter hides the keyboard and is consumed, and other keys pass through.
        if (code == KeyEvent.KEYCODE_ENTER)
        {
            AppUtils2.hideKeyboardFor(myActivity, searchEdit);
            return true;
        }
        else
            return false;
    }
}
