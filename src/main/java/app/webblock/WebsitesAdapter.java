/*
 * Backs the website block list: it shows entries with a block switch and a per-row menu, tracks
 * unsaved edits, and turns them into a JSON change list. Three lists are kept: displayedItems is
 * the list handed to ArrayAdapter and shown (possibly filtered), editedItems holds every entry
 * with pending edits, and originalItems is the last saved state. Row actions (toggle, add, rename,
 * remove) change the shown item and push the change to editedItems. updateSaveBox then compares a
 * chained MD5 of editedItems with stateHash to show or hide the save box. saveChanges diffs
 * originalItems against editedItems into exportArray, and commitEdits or cancelChanges make those
 * two lists equal again.
 */
package app.webblock;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.core.AppLog;
import app.core.NavItem;

import app.menu.adapter.MenuItem2;
import app.state.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class WebsitesAdapter extends ArrayAdapter<MenuItem2> implements ListView.OnItemClickListener {

	private final AppCompatActivity activity;
	private final int itemLayout;
	/**
	 * Count that editedItems must exceed before the edit-mode menu item is shown and checked; see
	 * updateMenuItem.
	 */
	private final int editThreshold;
	/**
	 * Chained MD5 of editedItems taken at construction and at each commitEdits; updateSaveBox
	 * compares against it to tell whether edits are pending.
	 */
	private String stateHash;
	/**
	 * Row count captured once in the constructor, so later adds and removes don't change it;
	 * updateRowBackground only highlights checked rows while it is above one.
	 */
	private final int itemCount;
	private final int selectedColor = R.color.menu_item_selected;
	/**
	 * The open row popup, kept so showPopupMenu can dismiss it before opening another.
	 */
	private PopupWindow popupWindow;

	/**
	 * Same list object passed to the ArrayAdapter constructor, so it is only changed in place
	 * (clear, addAll, sort) to keep the adapter reading from it.
	 */
	public List<MenuItem2> displayedItems;
	/**
	 * Working copy of every entry, including those hidden by a search; searches run over it and
	 * saveChanges diffs it against originalItems.
	 */
	public List<MenuItem2> editedItems;
	/**
	 * Last saved state; replaced by commitEdits and copied back into both other lists by
	 * resetLists.
	 */
	public List<MenuItem2> originalItems;
	public final CustomListView listView;
	public final boolean showSaveBox;
	public final View saveBox;
	public final Button saveButton;
	private final Button cancelButton;

	/**
	 * The last non-empty change list built by saveChanges; each entry has address, status (del,
	 * change or add) and blocked (on or off).
	 */
	public JSONArray exportArray;
	/**
	 * Platform value read from hidden view info; when it is android, domains are normalized with
	 * AppUtils.normalizeUrl and repeated exports are skipped.
	 */
	public final String devPlatform;
	public String extraText;
	/**
	 * Index into displayedItems of the last clicked or selected row; restoreSelection maps it to
	 * editedItems by domain.
	 */
	public int selectedPosition;

	/**
	 * Reference to this adapter used inside the anonymous Filter and the search task.
	 */
	public final WebsitesAdapter self;

	public WebsitesAdapter(AppCompatActivity context, int layout_, List<MenuItem2> list, String extra, int editThreshold_, boolean showSaveBox_) {
		super(context, layout_, list);
		itemLayout = layout_;
		activity = context;
		showSaveBox = showSaveBox_;
		editThreshold = editThreshold_;
		// displayedItems keeps the caller's list, while editedItems and originalItems get their
		// own item copies, so toggling a shown row never alters originalItems; updateStateHash
		// must follow because it hashes editedItems.
		displayedItems = list;
		editedItems = copyList(list);
		originalItems = copyList(list);
		updateStateHash();
		listView = ((CustomListView) activity.findViewById(R.id.websites_list_id));
		saveBox = activity.findViewById(R.id.webblock_savebox_id);

		saveButton = ((Button) activity.findViewById(R.id.save_changes_id));
		this.cancelButton = ((Button) activity.findViewById(R.id.cancel_changes_id));
		// Row clicks record selectedPosition and redraw the highlight in onItemClick.
		listView.setOnItemClickListener(this);
		itemCount = getCount();
		extraText = extra;
		devPlatform = ViewUtils.getHiddenInfoValue(this.activity, "dev_platform");
		self = WebsitesAdapter.this;

		this.cancelButton.setOnClickListener(WebsitesAdapter.this::onCancelClick);

		this.saveButton.setEnabled(true);
		this.saveButton.setOnClickListener(WebsitesAdapter.this::saveChanges);

		// Clears the edit flag, so updateRowVisibility starts with every row menu button hidden.
		AppState.inProgress = false;
		Drawable editButton = AppUtils.loadDrawable(activity, R.drawable.ic_baseline_edit_24);
		MenuItem editMenu = ViewUtils.findMenuItem(R.id.edit_mode_webblock_id);
		if (editMenu != null && editButton != null)
			editMenu.setIcon(editButton);
		// Shows the edit menu item only when the initial list exceeds editThreshold.
		this.updateMenuItem();
	}

	private void onCancelClick(View view) {
		this.cancelChanges();
	}

	private void saveChanges(View view) {
		// the button stays disabled only once a non-empty change list was handed on
		boolean enableAgain = true;
		try {
			view.setEnabled(false);
			// Closes the search and moves the selection to its index in editedItems before the
			// diff; the index is looked up by domain because displayedItems may be filtered.
			this.restoreSelection();
			JSONArray exportAry = new JSONArray();
			// Domains already written to the export; on android normalizeUnique returns null for
			// them, so no address is exported twice.
			HashMap<String, Integer> processed = new HashMap<>();
			// First pass: each saved entry missing from editedItems becomes a del entry, and one
			// whose block state changed becomes a change entry. A renamed entry shows up here as
			// del of the old domain and in the second pass as add of the new one, e.g. a.com
			// renamed to b.com gives del a.com off, then add b.com.
			for (int i = 0; i < originalItems.size(); i++) {
				MenuItem2 mOrigin = originalItems.get(i);
				boolean origBlock = mOrigin.enabled;
				String origDomain = normalizeUnique(processed, mOrigin.secondary);
				if (origDomain == null)
					continue;
				MenuItem2 mEdit = findByDomain(editedItems, origDomain);
				// remove
				if (mEdit == null) {
					exportAry = addExportEntry(exportAry, origDomain, "del", "off");
					processed.put(origDomain, 1);
					continue;
				}
				boolean changeBlock = mEdit.enabled;
				String changeDomain = mEdit.secondary;
				// mEdit was found by this very domain, so in practice only a changed block state
				// gets here; e.g. x.com saved off and now switched on exports change x.com on.
				if (origBlock != changeBlock || !changeDomain.equals(origDomain)) {
					String state = changeBlock ? "on" : "off";
					exportAry = addExportEntry(exportAry, changeDomain, "change", state);
					processed.put(origDomain, 1);
				}
			}
			// Second pass: edited entries with no saved entry of the same domain become add
			// entries carrying their current block state.
			for (int i = 0; i < editedItems.size(); i++) {
				MenuItem2 mEdit = editedItems.get(i);
				// add
				String changeDomain = normalizeUnique(processed, mEdit.secondary);
				if (changeDomain == null)
					continue;
				if (findByDomain(originalItems, changeDomain) == null) {
					String state = mEdit.enabled ? "on" : "off";
					exportAry = addExportEntry(exportAry, changeDomain, "add", state);
					processed.put(changeDomain, 1);
				}
			}
			AppLog.logDebug("app12", "exportAry = " + exportAry);
			// An empty diff leaves exportArray as it was.
			if (exportAry != null && exportAry.length() > 0) {
				exportArray = exportAry;
				enableAgain = false;
				// With the save box in use, the diff is committed locally at once; otherwise it is
				// handed to ExportDialog.uploadChanges with this adapter.
				if (showSaveBox) {
					ViewUtils.animateExpand(saveBox, listView, 0, View.GONE);
					view.setEnabled(true);
					commitEdits();
				} else ExportDialog.uploadChanges(activity, this);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		} finally {
			if (enableAgain)
				view.setEnabled(true);
		}
	}

	/**
	 * Appends one change object and returns the same array. On failure it logs and returns null; a
	 * null passed to a later call throws inside the try and stays null, so the null check in
	 * saveChanges skips the export.
	 */
	private JSONArray addExportEntry(JSONArray exportAry, String domain, String action, String state) {
		try {
			JSONObject json = new JSONObject();
			json.put("address", domain);
			json.put("status", action);
			json.put("blocked", state);
			exportAry.put(json);
			return exportAry;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	@Override
	public void add(MenuItem2 item) {
		// super.add puts the item into displayedItems; a separate copy goes into editedItems, then
		// both lists are sorted and the save box and edit menu are updated.
		super.add(item);
		editedItems.add(new MenuItem2(item.count, item.primary, item.secondary, item.enabled, item.visible));
		this.updateSaveBox();
		this.sortItems();
		this.updateMenuItem();
		AppLog.logError("app12", "item add !");
	}

	@Override
	public void remove(MenuItem2 item) {
		// Removes from displayedItems, then the first editedItems entry with the same domain.
		super.remove(item);
		removeFromEdited(item);
		this.updateSaveBox();
		this.updateMenuItem();
		AppLog.logError("app12", "item remove !");
	}

	public void cancelChanges() {
		try {
			// Drops every pending edit by copying originalItems back into both lists, then closes
			// the keyboard, search bar and save box.
			resetLists();
			AppUtils2.hideKeyboardIfEditing(activity);
			ViewUtils.toggleSearchBar(activity, false, true, true);
			ViewUtils.animateExpand(saveBox, listView, 0, View.GONE);
			updateMenuItem();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private void resetLists() {
		try {
			// Copies are made before clearing and each list gets its own, so displayedItems and
			// editedItems start with separate item objects; both are refilled in place because the
			// adapter holds displayedItems.
			List<MenuItem2> displayedCopy = copyList(originalItems);
			List<MenuItem2> editedCopy = copyList(originalItems);
			displayedItems.clear();
			editedItems.clear();
			displayedItems.addAll(displayedCopy);
			editedItems.addAll(editedCopy);
			notifyDataSetChanged();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public void commitEdits() {
		// Makes the exported edits the new saved state; the hash is recomputed from editedItems,
		// which now matches originalItems, so updateSaveBox hides the box until the next edit.
		originalItems = copyList(editedItems);
		updateStateHash();
	}

	private void updateStateHash() {
		// Each step hashes the previous hash with count, secondary, enabled and visible, so the
		// result depends on item order and ignores primary; an empty list gives the empty string.
		// For one item with count 3, secondary a.com, enabled true and visible false, it is md5Hex
		// of 3a.comtruefalse.
		String itemsHash = "";
		for (int i = 0; i < editedItems.size(); i++) {
			MenuItem2 item = editedItems.get(i);
			int count = item.count;
			String text_1 = item.secondary;
			boolean enabled = item.enabled;
			boolean visible = item.visible;
			itemsHash = AppUtils2.md5Hex(itemsHash + count + text_1 + enabled + visible);
		}
		stateHash = itemsHash;
	}

	/**
	 * Same chain as updateStateHash, but returned instead of stored; an exception yields the empty
	 * string.
	 */
	private String computeListHash() {
		String itemsHash = "";
		try {
			for (int i = 0; i < editedItems.size(); i++) {
				MenuItem2 item = editedItems.get(i);
				itemsHash = AppUtils2.md5Hex(itemsHash + item.count + item.secondary + item.enabled + item.visible);
			}
			return itemsHash;
		} catch (Exception e) {
			AppLog.logException(e);
			return "";
		}
	}

	/**
	 * Each MenuItem2 is rebuilt from count, primary, secondary, enabled and visible, so changing a
	 * copy's fields leaves the source untouched.
	 */
	private List<MenuItem2> copyList(List<MenuItem2> source) {
		ArrayList<MenuItem2> copy = new ArrayList<>();
		for (int i = 0; i < source.size(); i++) {
			MenuItem2 item = source.get(i);
			copy.add(new MenuItem2(item.count, item.primary, item.secondary, item.enabled, item.visible));
		}
		return copy;
	}

	/**
	 * Only the android platform normalizes; any other or null platform, or an exception, returns
	 * the input unchanged.
	 */
	private String normalizeDomain(String domain) {
		try {
			String platform = devPlatform;
			if (platform != null && platform.equals("android")) {
				domain = AppUtils.normalizeUrl(domain);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return domain;
	}

	// returns null for an empty domain or one that was already exported
	private String normalizeUnique(HashMap<String, Integer> processed, String domain) {
		try {
			if (domain != null && !domain.equals("")) {
				// The processed check only runs on android, so on other platforms the same domain
				// can be returned more than once.
				if (devPlatform.equals("android")) {
					domain = AppUtils.normalizeUrl(domain);
					if (processed.containsKey(domain))
						return null;
				}
				return domain;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	@SuppressLint("NotifyDataSetChanged")
	public void clearSearch() {
		try {
			((EditText) activity.findViewById(R.id.bar_search_edit_id)).setText("");
			// resetLists also restores editedItems from originalItems, so clearing the search
			// drops unsaved edits as well as the filter.
			resetLists();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * View holder stored as each row view's tag, so getView can skip repeated findViewById calls.
	 */
	public static class RowHolder {
		TextView title;
		SwitchCompat blockSwitch;
		View switchRoot;
		View menuButton;
		View menuImage;
	}

	@Override
	public MenuItem2 getItem(int position) {
		// Positions past the end return null instead of throwing; getDomainAt relies on that.
		if (position > (displayedItems.size() - 1))
			return null;
		return displayedItems.get(position);
	}

	@Override
	public int getCount() {
		// Counts displayedItems, so the list shows only the filtered rows.
		return displayedItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			MenuItem2 item = getItem(position);
			RowHolder holder;
			// New rows are inflated and given a holder; recycled rows reuse the holder in their
			// tag, and a null holder returns the view unbound.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(itemLayout, parent, false);
				holder = createViewHolder(convertView);
				if (holder == null)
					return convertView;
				convertView.setTag(holder);
			} else {
				holder = getViewHolder(convertView);
				if (holder == null)
					return convertView;
			}
			updateRowBackground(convertView, position);
			bindRow(item, holder, position);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return convertView;
	}

	private void updateSaveBox() {
		try {
			String hash1 = stateHash;
			String hash2 = computeListHash();
			AppLog.logInfo("app12", "hash1 = " + hash1);
			AppLog.logInfo("app12", "hash2 = " + hash2);
			// Equal hashes mean editedItems matches the last saved state, so the box collapses;
			// toggling one switch expands it, and toggling it back restores the hash and collapses
			// it again.
			int visibility = computeListHash().equals(stateHash) ? View.GONE : View.VISIBLE;
			ViewUtils.animateExpand(saveBox, listView, 0, visibility);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * The row menu button shows only while AppState.inProgress is set and the item's visible flag
	 * is false; the animation starts at once after the list has scrolled, otherwise with a delay
	 * of 150.
	 */
	public void updateRowVisibility(MenuItem2 item, RowHolder holder) {
		try {
			int visibility = AppState.inProgress && !item.visible ? View.VISIBLE : View.GONE;
			CustomListView listView = ((CustomListView) activity.findViewById(R.id.websites_list_id));
			long delay = (listView != null && listView.scrolled) ? 0 : 150;
			ViewUtils.animateWidth(holder.menuButton, visibility, delay);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private void restoreSelection() {
		try {
			AppUtils2.hideKeyboardIfEditing(activity);
			ViewUtils.toggleSearchBar(activity, false, true, true);
			// A null domain (position past the end) or a domain not in editedItems leaves the
			// selection as it is.
			String domain = getDomainAt(selectedPosition);
			if (domain == null)
				return;
			int index = indexOfDomain(editedItems, domain);
			if (index == -1)
				return;
			listView.setPosition(index);
			selectPosition(index, true);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Looks up the row's child views once; a failed lookup logs and returns null.
	 */
	private RowHolder createViewHolder(View view) {
		try {
			RowHolder holder = new RowHolder();
			holder.title = view.findViewById(R.id.webSiteTitle);
			holder.blockSwitch = view.findViewById(R.id.block_domain_switch_id);
			holder.switchRoot = view.findViewById(R.id.website_switch_root_id);
			holder.menuButton = view.findViewById(R.id.item_webblock_menu_id);
			holder.menuImage = view.findViewById(R.id.item_menu_image_id);
			return holder;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	private RowHolder getViewHolder(View view) {
		try {
			RowHolder holder = (RowHolder) view.getTag();
			// Builds and tags a holder when a recycled view has none.
			if (holder == null) {
				holder = createViewHolder(view);
				view.setTag(holder);
			}
			return holder;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	/**
	 * Checked rows get the selected color; with one or no rows at construction, no row is
	 * highlighted.
	 */
	private void updateRowBackground(View view, int position) {
		if (itemCount > 1) {
			if (listView.isItemChecked(position))
				view.setBackgroundResource(selectedColor);
			else
				view.setBackgroundResource(0);
		} else {
			view.setBackgroundResource(0);
		}
	}

	private void bindRow(MenuItem2 item, RowHolder holder, int position) {
		try {
			holder.title.setText(item.primary);
			holder.blockSwitch.setChecked(item.enabled);
			// Jumps the switch straight to the new row's state, so a recycled row doesn't animate
			// from the previous item's state.
			holder.blockSwitch.jumpDrawablesToCurrentState();
			// Listeners are set on every bind, so a recycled view acts on the item and position it
			// now shows.
			holder.switchRoot.setOnClickListener(view -> toggleBlocked(position, holder, item, view));
			holder.menuButton.setOnClickListener(view -> onRowMenuClick(position, holder, item, view));
			updateRowVisibility(item, holder);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	@Override
	public Filter getFilter() {
		Filter filterCallback = null;
		try {
			// -----------------------------------------------------------------------------------------------------
			// do a homemade {filterCallback} to do the filtering {performFiltering} and publish result {publishResults}
			// -----------------------------------------------------------------------------------------------------
			filterCallback = new Filter() {
				// Runs on the Filter worker thread; the constraint is ignored and the query is
				// read from the search box inside searchItems. A null result makes publishResults
				// do nothing.
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<MenuItem2> filtered = searchItems();
					if (filtered != null) {
						FilterResults results = new FilterResults();
						results.count = filtered.size();
						results.values = filtered;
						return results;
					}
					return null;
				}

				// Runs on the UI thread and refills displayedItems in place from a copy of the
				// result, keeping the adapter's list object.
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results == null)
						return;
					List<MenuItem2> filtered = (List<MenuItem2>) results.values;
					if (filtered == null)
						return;
					ArrayList<MenuItem2> items_ = new ArrayList<>(filtered);
					self.displayedItems.clear();
					self.displayedItems.addAll(items_);
					self.notifyDataSetChanged();
				}
			};
		} catch (Exception e) {
			AppLog.saveErrorLog(activity, "apa-1005", e);
		}
		return filterCallback;
	}

	private List<MenuItem2> searchItems() {
		try {
			List<MenuItem2> filtered = new ArrayList<>();
			String[] query = new String[1];
			// Searches editedItems rather than displayedItems, so a wider query brings hidden rows
			// back. An empty query matches everything, and matching is a case-insensitive
			// substring test on secondary. The query and the list are read on the UI thread, where
			// they change.
			FutureTask<List<MenuItem2>> snapshotTask = new FutureTask<>(() -> {
				query[0] = (((EditText) activity.findViewById(R.id.bar_search_edit_id)).getText().toString()).trim().toLowerCase();
				return new ArrayList<>(self.editedItems);
			});
			// runOnUiThread runs the task directly when already on the UI thread and posts it
			// otherwise, and get blocks until both the query and the snapshot are filled.
			activity.runOnUiThread(snapshotTask);
			List<MenuItem2> items = snapshotTask.get();
			for (int i = 0; i < items.size(); i++) {
				MenuItem2 mData_ = items.get(i);
				AppLog.logWarning("app11", "mData.domain_address = " + mData_.secondary);
				if (matchesQuery(mData_, query[0]))
					filtered.add(mData_);
			}
			AppLog.logInfo("app11", "---------------------------------------");
			return filtered;
		} catch (Exception e) {
			AppLog.saveErrorLog(activity, "apa-1007", e);
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	private boolean matchesQuery(MenuItem2 item, String query) {
		try {
			if (query == null || query.equals("")) {
				return true;
			}
			// A null secondary throws, which is logged and counts as no match.
			if (item.secondary.toLowerCase().indexOf(query) > -1)
				return true;
		} catch (Exception e) {
			AppLog.saveErrorLog(activity, "apa-1006", e);
		}
		return false;
	}

	/**
	 * Both lists get the same order; sorting editedItems also changes the order that stateHash and
	 * computeListHash chain over.
	 */
	public void sortItems() {
		try {
			Comparator<MenuItem2> sorter = (item1, item2) -> compareItems(item1, item2);
			Collections.sort(displayedItems, sorter);
			Collections.sort(editedItems, sorter);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Items with visible set come first, then by case-sensitive String.compareTo on secondary;
	 * e.g. a visible z.com sorts before a hidden a.com because diff is 0 - 1 = -1.
	 */
	private static int compareItems(MenuItem2 item1, MenuItem2 item2) {
		int visible1 = item1.visible ? 1 : 0;
		int visible2 = item2.visible ? 1 : 0;
		String domain1 = item1.secondary;
		String domain2 = item2.secondary;
		int diff = visible2 - visible1;
		if (diff == 0) {
			return domain1.compareTo(domain2);
		}
		return diff;
	}

	/**
	 * Exact, case-sensitive match on secondary; the first hit is returned, or null when none
	 * matches.
	 */
	private MenuItem2 findByDomain(List<MenuItem2> listSource, String domain) {
		for (int i = 0; i < listSource.size(); i++) {
			MenuItem2 mData = listSource.get(i);
			if (mData.secondary.equals(domain))
				return mData;
		}
		return null;
	}

	/**
	 * Returns the first index whose secondary equals domain, or -1; a null domain throws, is
	 * logged and also gives -1.
	 */
	private int indexOfDomain(List<MenuItem2> listSource, String domain) {
		try {
			for (int i = 0; i < listSource.size(); i++) {
				MenuItem2 tmp = listSource.get(i);
				if (domain.equals(tmp.secondary))
					return i;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return -1;
	}

	public void addFromInput(EditText editText) {
		try {
			// Input is lowercased, then normalized, so the duplicate check compares the same form
			// that is stored.
			String domain = normalizeDomain(editText.getText().toString().toLowerCase());
			if (findByDomain(editedItems, domain) != null) {
				showMessage(R.string.exist_domain_in_list);
				return;
			}
			if (isValidUrl(domain)) {
				// A new entry has count -1, uses the domain for both texts and starts unblocked
				// with visible false, so sortItems places it among the non-visible group.
				MenuItem2 item = new MenuItem2(-1, domain, domain, false, false);
				// self.add goes through the add override, which copies it into editedItems and
				// sorts; selectDomain then finds its new index in displayedItems.
				self.add(item);
				this.updateSaveBox();
				selectDomain(domain);
			} else showMessage(R.string.error_valid_domain);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public void editFromInput(EditText editText, MenuItem2 mData) {
		try {
			String newDomain = normalizeDomain(editText.getText().toString().toLowerCase());
			// Renaming an entry to its current domain also counts as a duplicate, since the old
			// entry is still in editedItems.
			if (findByDomain(editedItems, newDomain) != null) {
				showMessage(R.string.exist_domain_in_list);
				return;
			}
			String oldDomain = mData.secondary;
			// The shown row object may be a separate copy from the editedItems entry, so both are
			// renamed; the lists are not re-sorted or redrawn here.
			MenuItem2 mEdit = findByDomain(editedItems, oldDomain);
			if (mEdit == null) {
				showMessage(R.string.tech_error);
				return;
			}
			if (isValidUrl(newDomain)) {
				mEdit.primary = newDomain;
				mEdit.secondary = newDomain;
				mData.primary = newDomain;
				mData.secondary = newDomain;
				this.updateSaveBox();
			} else {
				showMessage(R.string.error_valid_domain);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Opens the add-domain dialog through ViewUtils, with this adapter as the NavItem callback.
	 */
	public void showAddDialog() {
		try {
			NavItem navItem = new NavItem(activity, activity.getString(R.string.add_current_password), 414);
			navItem.loading = false;
			navItem.retries = 1;
			navItem.enabled = true;
			navItem.visible = false;
			navItem.callback = WebsitesAdapter.this;
			navItem.label = activity.getString(R.string.add_domain);
			ViewUtils.showMessageDialog(activity, navItem, R.drawable.ic_baseline_playlist_add_24);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	public void updateMenuItem() {
		try {
			MenuItem editMenu = ViewUtils.findMenuItem(R.id.edit_mode_webblock_id);
			if (editMenu == null)
				return;
			// E.g. with editThreshold 0 the item appears once editedItems holds one entry and
			// hides again when it is emptied.
			boolean visible = editedItems.size() > editThreshold;
			editMenu.setVisible(visible);
			ViewUtils.setMenuItemChecked(editMenu, visible);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private boolean isValidUrl(String url) {
		try {
			return Patterns.WEB_URL.matcher(url.toLowerCase()).matches();
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return true;
	}

	private void selectDomain(String domain) {
		try {
			int index = indexOfDomain(displayedItems, domain);
			if (index == -1)
				return;
			listView.setPosition(index);
			selectPosition(index, true);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Shows a string resource through ViewUtils.showErrorInfo; used for duplicate, invalid and
	 * lookup failures.
	 */
	private void showMessage(int stringId) {
		try {
			NavItem navItem = new NavItem(activity, activity.getString(stringId), 0, "");
			navItem.loading = false;
			navItem.retries = 1;
			ViewUtils.showErrorInfo(navItem);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Checks the row in the ListView and records it, so position must index displayedItems.
	 */
	public void selectPosition(int position, boolean select) {
		listView.setItemChecked(position, select);
		selectedPosition = position;
	}

	private String getDomainAt(int position) {
		try {
			MenuItem2 item = getItem(position);
			if (item != null)
				return item.secondary;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return super.getItemId(i);
	}

	/**
	 * Copies only the enabled flag to the editedItems entry with the same domain; when there is no
	 * match, nothing changes.
	 */
	private void syncItemState(MenuItem2 mData) {
		try {
			MenuItem2 item = findByDomain(editedItems, mData.secondary);
			if (item != null)
				item.enabled = mData.enabled;
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private void removeFromEdited(MenuItem2 item) {
		try {
			MenuItem2 existing = findByDomain(editedItems, item.secondary);
			if (existing != null) {
				editedItems.remove(existing);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		AppLog.logInfo("app12", "notifyDataSetChanged !");
	}

	private void toggleBlocked(int position, RowHolder holder, MenuItem2 mData, View root) {
		this.selectPosition(position, true);
		// The thread only posts updateBlock back to the UI thread, so the switch change runs there
		// after this click handler returns.
		new Thread() {
			@Override
			public void run() {
				activity.runOnUiThread(() -> updateBlock(holder, mData));
			}

			private void updateBlock(RowHolder holder, MenuItem2 mData) {
				try {
					// Flips the switch from the item's stored state rather than the switch's own,
					// then reads the result back into the item, pushes it to editedItems and
					// rechecks the save box.
					holder.blockSwitch.setChecked(!mData.enabled);
					mData.enabled = holder.blockSwitch.isChecked();
					syncItemState(mData);
					updateSaveBox();
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		}.start();
	}

	private void onRowMenuClick(int position, RowHolder holder, MenuItem2 mData, View rootView) {
		this.selectPosition(position, true);
		showPopupMenu(activity, holder.menuImage, mData);
	}

	@SuppressLint("InflateParams")
	private void showPopupMenu(AppCompatActivity activity, View anchorView, MenuItem2 mData) {
		try {
			// Only one row popup is open at a time; the previous one and the options menu are
			// closed first.
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			Menu optionsMenu = AppState.optionsMenu;
			if (optionsMenu != null)
				optionsMenu.close();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.menu_item_timezone, null);
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			ViewUtils.applyPopupElevation(popupWindow, popupView);
			ViewUtils.setupTouchDismiss(popupWindow, popupView);
			popupWindow.getContentView().setFocusableInTouchMode(true);
			this.setupPopupMenu(activity, popupWindow, popupView, mData);
			popupWindow.showAsDropDown(anchorView);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupPopupMenu(AppCompatActivity activity, PopupWindow popupWindow, View popupView, MenuItem2 mData) {
		try {
			Resources resources = activity.getResources();
			List<MenuItem2> list = new ArrayList<>();
			// Two rows, edit with id 0 and delete with id 1, are handed to MenuRowAdapter together
			// with this adapter, the popup and the row's item.
			list.add(new MenuItem2(R.drawable.ic_create_black_24dp_v2, resources.getString(R.string.word_edit), 0));
			list.add(new MenuItem2(R.drawable.ic_delete_black_24dp, resources.getString(R.string.word_delete), 1));
			MenuRowAdapter adapter = new MenuRowAdapter(activity, WebsitesAdapter.this, popupWindow, R.layout.webblock_item_menu_row, list, mData);
			ListView listView = popupView.findViewById(R.id.item_listview_id);
			listView.setAdapter(adapter);
			sizePopupWindow(activity, popupWindow, popupView, adapter);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Width is the widest row, measured by reusing one row view across getView calls; height is
	 * twice the popup's own measured height plus dipToPx(count + 1), e.g. dipToPx(3) with two
	 * rows.
	 */
	public static void sizePopupWindow(Activity activity, PopupWindow popupWindow, View popupView, ListAdapter adapter) {
		try {
			FrameLayout frameLayout = new FrameLayout(activity);
			int totalHeight = 0;
			int maxWidth = 0;
			View view = null;
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				view = adapter.getView(i, view, frameLayout);
				int measuredWidth = ViewUtils.measureWidth(view);
				if (measuredWidth > maxWidth) {
					maxWidth = measuredWidth;
				}
			}
			popupView.measure(0, 0);
			totalHeight = popupView.getMeasuredHeight() * 2;
			totalHeight += AppUtils.dipToPx(count + 1);
			popupWindow.setWidth(maxWidth);
			popupWindow.setHeight(totalHeight);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Redraws all rows so updateRowBackground moves the highlight, then records the clicked
		// index.
		this.notifyDataSetChanged();
		selectedPosition = position;
	}
}
