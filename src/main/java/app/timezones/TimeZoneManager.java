/*
 * Keeps one device's time zones in step across four places: the server, the local TIME_ZONES
 * table, the JSON cache held in the adapter (zonesJson) and the list on screen. A full sync sends
 * a hash of the stored rows, and its reply replaces the device's rows, writes two device settings
 * and reloads the list. Edit, add, delete and active toggle each post one request; on success the
 * cache is changed first, then the adapter, then the database. State shared between calls includes
 * the stored "page_timezones_data" value (device id and error flag), the tag of view temp_data1_id
 * and AppState.lastUpdateTime.
 */
package app.timezones;

import app.ui.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.HistoryMenuHelper;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.database.DatabaseHelper;
import app.menu.adapter.MenuItem2;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.CustomListView;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no state of its own; each call reads shared state
 * from the activity, stored values, the adapter or AppState.
 */
public class TimeZoneManager {

	/**
	 * Builds the parameters for a full sync of one device and shows the loading dialog before the
	 * request is created; serverTask's callbacks handle the reply. If anything throws while this
	 * is being set up, the dialog is dismissed and the error is logged.
	 */
	public static void syncTimezones(final AppCompatActivity activity, final String deviceId) {
		
		ServerCallTask serverTask;
		String userId;
		
		try {
			// Create server response holder.
			serverTask = new ServerCallTask(false) {

				@Override
				public void onSuccess(JSONObject response) {
					TimeZoneManager.onSyncTimezonesResult(activity, deviceId, response);
				}
				
				@Override
				public void onError(int statusCode) {
					
					// Setting the error flag to "1" makes openTimezonesPage force a reload the
					// next time the page opens, even within the five-minute window.
					JsonUtils.putStoredString(activity, "page_timezones_data", "error", "1");
					NavItem navItem = new NavItem(activity, null, 313, "tzs-1006");
					navItem.subtitle = deviceId;
					navItem.enabled = true;
					AppUtils.applyErrorMessage(statusCode, navItem);
				}
			};
			
			userId = AppUtils2.getStringPreference(activity, "db_user_id");
			// The hash covers the rows stored now, before the reply replaces them. A null hash (no
			// rows, or the hash could not be built) leaves the parameter out entirely rather than
			// sending an empty value.
			String tableZonesHash = TimeZoneManager.buildZonesHash(activity, deviceId);
			Map<String, String> params = new HashMap<>();
			if(tableZonesHash != null)
				params.put("table_zones_hash", tableZonesHash);
			params.put("type", "sync_timezones");
			params.put("user_id", userId);
			params.put("device_id", deviceId);
			ViewUtils.showLoadingDialog(activity);
			new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverTask);
		} catch(Exception e) {
			ViewUtils.dismissDialog();
			AppLog.saveErrorLog(activity, "ftz-1007", e);
		}
	}
	
	// Create unique zones based hash so it is possible to check if zones/timezones are modified.
	public static String buildZonesHash(Context context, String deviceId) {
		
		// Appends seven column values per stored row, with no separators between them, then
		// returns the md5 hex of the whole string. For example, one row with zone_id "4",
		// zone_active "1", start "08:00:00", end "09:00:00", everyday "1", an empty day list and
		// date_edit "D" gives "4108:00:0009:00:001D" as input.
		try {
			// Get zones from database.
			String whereClause = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
			JSONArray jsonArray = DatabaseHelper.queryJson(context, DataBaseProvider.TIME_ZONES, whereClause, "zone_id", null);
			if(jsonArray == null)
				return null;

			// Create input string for hash.
			StringBuilder source = new StringBuilder();
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = JsonUtils.getObjectAt(jsonArray, i);
				
				String zoneId = JsonUtils.getString(jsonObject, "zone_id", true);
				String zoneActive = JsonUtils.getString(jsonObject, "zone_active", true);
				String zoneStart = JsonUtils.getString(jsonObject, "zone_time_start", true);
				String zoneEnd = JsonUtils.getString(jsonObject, "zone_time_end", true);
				String isEveryday = JsonUtils.getString(jsonObject, "zone_everyday", true);
				String zoneDoW = JsonUtils.getString(jsonObject, "zone_day_of_week", true);
				String dateEdit = JsonUtils.getString(jsonObject, "date_edit", true);
				source.append(zoneId).append(zoneActive).append(zoneStart).append(zoneEnd);
				source.append(isEveryday).append(zoneDoW).append(dateEdit);
				
			}
			
			// Now create hash string.
			if(!source.toString().equals("")) {
				// Reached only when some text was appended. With no rows the method falls through
				// to return null, and syncTimezones then sends no hash.
				String hash = AppUtils2.md5Hex(source.toString());
				return new StringBuilder(hash).toString();
			}
			
		} catch(Exception e) {
			AppLog.saveErrorLog(context, "ftz-1004", e);
		}
		
		return null;
	}
	
	/**
	 * Handles the sync reply. Each break records an error id and jumps to the error block at the
	 * end; the success path returns early. The order matters: pin code, zone rows and device
	 * columns are written first, then the loader reloads from them, and last the update time is
	 * stamped. An exception only logs and returns, so it sets no error flag.
	 */
	private static void onSyncTimezonesResult(AppCompatActivity activity, String deviceId,
											  JSONObject response) {

		String column;
		String msgErrorId = null;

		try {
			do {
				if(response == null) {
					msgErrorId = "ftz-1008";
					break;
				}

				// Check some error...
				if(!JsonUtils.getBoolean(response, "update_ok")) {
					msgErrorId = "ftz-1009";
					break;
				}

				// Store sync values.
				String pinCode = JsonUtils.getString(response, "pin_code");
				// A missing "time_send" gives -1, which is passed on to updatePincode unchanged.
				long timeSent = JsonUtils.getLongOr(response, "time_send", -1L);
				AppUtils.updatePincode(activity, deviceId, pinCode, timeSent);

				// Store blocked zones.
				storeBlockedZones(activity, deviceId, response);

				// Store app default list value into the devices table.
				int appDefaultList = JsonUtils.getInt(response, "app_default_list");
				// Example: 2 is written as "2"; 0, 4 or a missing value leaves the stored column
				// as it was.
				if(appDefaultList > 0 && appDefaultList < 4) { // 1, 2 or 3 is expected.
					column = "app_default_list";
					String value = String.valueOf(appDefaultList);
					String whereClause = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
					DatabaseHelper.updateColumn(activity, DataBaseProvider.DEVICES, column, value, whereClause);
				}
				int actionId = JsonUtils.getInt(response, "time_zone_policy_id");
				// Only 1 or 2 is written. Any other value leaves the stored column unchanged.
				if(actionId > 0 && actionId < 3) {
					column = "time_zone_policy_id";
					String value = String.valueOf(actionId);
					String whereClause = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId));
					DatabaseHelper.updateColumn(activity, DataBaseProvider.DEVICES, column, value, whereClause);
				}

				// Now reload.
				TimeZoneLoader loader = new TimeZoneLoader(activity, deviceId, true, false, 50);
				loader.load();

				// Update state.
				AppState.lastUpdateTime = AppUtils2.getElapsedMillis();

				// Stamping lastUpdateTime just before this return starts the five-minute window
				// that openTimezonesPage checks.
				return;

			} while (false);

		} catch(Exception e) {
			AppLog.saveErrorLog(activity, "ftz-1013", e);
			return;
		}

		// Only the break paths reach this block. Setting the error flag here forces a refresh on
		// the next page open.
		if (msgErrorId != null) {
			JsonUtils.putStoredString(activity, "page_timezones_data", "error", "1");
			ViewUtils.showVolleyError(activity, activity.getString(R.string.tech_error), msgErrorId);
		}
	}

	/**
	 * Replaces every stored zone of the device with the reply's "block_zones" list. A missing list
	 * returns before anything is deleted, while an empty list deletes the rows and inserts none.
	 * If an element fails partway through, the rows inserted before it stay and the exception is
	 * only logged.
	 */
	public static void storeBlockedZones(final Activity activity, final String deviceId,
										 final JSONObject jsObjList) {
		
		try {
			String zoneId, zoneActive, timeStart, timeEnd, everyDay, zoneDoW, dateEdit;
			
			JSONArray jArray = JsonUtils.getJsonArray(jsObjList, "block_zones");
			if(jArray == null)
				return;
			
			// First delete previously stored records.
			DatabaseHelper.deleteRows(activity, DataBaseProvider.TIME_ZONES,
					"device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId)));
			
			for(int i = 0; i < jArray.length(); i++) {
				// Throws when an element is not a JSON object; the catch below then ends the loop.
				JSONObject jsObj = jArray.getJSONObject(i);
				// Parse
				zoneId = JsonUtils.getString(jsObj, "zone_id");
				zoneActive = JsonUtils.getString(jsObj, "zone_active");
				timeStart = JsonUtils.getString(jsObj, "zone_time_start");
				timeEnd = JsonUtils.getString(jsObj, "zone_time_end");
				everyDay = JsonUtils.getString(jsObj, "zone_everyday");
				zoneDoW = JsonUtils.getString(jsObj, "zone_day_of_week");
				dateEdit = JsonUtils.getString(jsObj, "date_edit");
				
				// Store
				ContentValues contentValues = new ContentValues();
				contentValues.put("zone_id", zoneId);
				contentValues.put("zone_active", zoneActive);
				contentValues.put("zone_time_start", timeStart);
				contentValues.put("zone_time_end", timeEnd);
				contentValues.put("zone_everyday", everyDay);
				contentValues.put("zone_day_of_week", zoneDoW);
				contentValues.put("device_id", deviceId);
				contentValues.put("date_edit", dateEdit);
				
				DatabaseHelper.insertRow(activity, DataBaseProvider.TIME_ZONES, contentValues);
			}
			
		} catch(Exception e) { AppLog.saveErrorLog(activity, "ftz-1005", e); }
	}

	/**
	 * Sends one zone's fields to the server as a new or edited zone. Fields map as follows: type
	 * is zone_active, status is everyday, deviceName and deviceType are the start and end times,
	 * rowId is the zone id and json holds the selected days. Each check below shows a toast and
	 * returns before any request is made.
	 */
	public static void updateSingleZone(AppCompatActivity activity, MenuItem2 menuItem, String deviceId,
										boolean newZone) {
		
		ServerCallTask serverTask;
		String userId;
		int status;
		int actionId;
		String timeStart;
		String timeEnd;
		int zoneId;
		JSONObject selectedDoW;
		
		try {
			// Create server response holder.
			serverTask = new ServerCallTask(false) {

				@Override
				public void onSuccess(JSONObject response) {
					TimeZoneManager.onSyncResponse(activity, response);
				}
				
				@Override
				public void onError(int statusCode) {
					ViewUtils.dismissDialog();
					AppUtils2.showToast(activity, activity.getString(R.string.tech_error3));
				}
			};
			
			userId = AppUtils2.getStringPreference(activity, "db_user_id");
			status = menuItem.type;
			actionId = menuItem.status;
			timeStart = menuItem.deviceName;
			timeEnd = menuItem.deviceType;
			zoneId = menuItem.rowId;
			selectedDoW = menuItem.json;
			
			if(selectedDoW == null) {
				AppLog.logDebug("app12", "Error: msgErrorId = ftz-1014");
				AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
				return;
			}
			
			if(zoneId < 1) {
				AppLog.logDebug("app12", "Error: msgErrorId = ftz-1015");
				AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
				return;
			}
			
			// The day keys present in the JSON become a list, e.g. keys "2" and "5" give "2,5".
			String dayOfWeek = TimeZoneManager.buildDayOfWeek(selectedDoW);
			
			// Store tag data.
			View tempView = activity.findViewById(R.id.temp_data1_id);
			if(tempView == null) {
				AppLog.logDebug("app12", "Error: msgErrorId = ftz-1016");
				AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
				return;
			}
			
			// The tag passes the item on to updateEditedZone once the reply arrives. A second call
			// made before that reply replaces the tag.
			tempView.setTag(menuItem);
			
			String newZone_ = newZone ? "1" : "0";
			
			Map<String, String> params = new HashMap<>();
			params.put("type", "update_single_timezone");
			params.put("user_id", userId);
			params.put("device_id", deviceId);
			params.put("day_of_week", dayOfWeek);
			params.put("zone_active", String.valueOf(status));
			params.put("everyday", String.valueOf(actionId));
			params.put("time_start", timeStart);
			params.put("time_end", timeEnd);
			params.put("zone_id", String.valueOf(zoneId));
			params.put("new_zone", newZone_);
			ViewUtils.showLoadingDialog(activity);
			new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverTask);
			
		} catch(Exception e) {
			ViewUtils.dismissDialog();
			AppLog.saveErrorLog(activity, "ftz-1017", e);
		}
	}

	/**
	 * Routes the reply to a single zone update. The finally block dismisses the loading dialog on
	 * every path, including the max-zone return and exceptions. A present "max_zone_limit" only
	 * shows a dialog and changes nothing. Otherwise a "date_edit" value and the static adapter
	 * instance are required.
	 */
	private static void onSyncResponse(AppCompatActivity activity, JSONObject response) {
		
		TimeZoneAdapter adapter;
		String msgErrorId = null;
		try {
			do {
				if(response == null) {
					msgErrorId = "ftz-1018";
					break;
				}

				if(!JsonUtils.getBoolean(response, "update_ok")) {
					msgErrorId = "ftz-1019";
					break;
				}
				
				// Check for max zones error for new zone.
				String maxZoneLimitStr = JsonUtils.getString(response, "max_zone_limit");
				if(maxZoneLimitStr != null) {
					ViewUtils.showDialogOnUi(activity, false, activity.getString(R.string.device_max_timezones, maxZoneLimitStr), activity.getString(R.string.word_only_error),
							R.drawable.ic_baseline_warning_24);
					return;
				}
				
				String dateEdit = JsonUtils.getString(response, "date_edit");
				if(dateEdit == null) {
					msgErrorId = "ftz-1021";
					break;
				}
				
				adapter = TimeZoneAdapter.instance;
				if(adapter == null) {
					msgErrorId = "ftz-1022";
					break;
				}
				
				int newZoneId = JsonUtils.getInt(response, "new_zone_id");
				String editZoneId = JsonUtils.getString(response, "edit_zone_id");
				
				// Example: new_zone_id 0 with no edit_zone_id is an error; edit_zone_id present
				// picks the edit path even if new_zone_id is also set.
				if(newZoneId < 1 && editZoneId == null) {
					msgErrorId = "ftz-1023";
					break;
				}
				
				if(editZoneId != null)
					updateEditedZone(activity, adapter, dateEdit);
				else
					addZone(activity, adapter, dateEdit, newZoneId);
				
				return;
			} while (false);
			
		} catch(Exception e) {
			AppLog.logException(e);
			return;
		} finally {
			ViewUtils.dismissDialog();
		}
		
		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error: msgErrorId = " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}
	
	/**
	 * Applies a confirmed edit in this order: cache, then list, then database. The edited item
	 * comes from the tag of temp_data1_id set in updateSingleZone. If the database update fails,
	 * the cache and list already show the new values and only a toast reports the failure.
	 */
	public static void updateEditedZone(AppCompatActivity activity, TimeZoneAdapter adapter, String dateEdit) {
		
		String msgErrorId = null;
		try {
			MenuItem2 menuItem;
			View tempView;
			
			do {
				tempView = activity.findViewById(R.id.temp_data1_id);
				if(tempView == null) {
					msgErrorId = "ftz-1048";
					break;
				}
				
				// A tag of another type throws ClassCastException, which the outer catch logs.
				menuItem = (MenuItem2) tempView.getTag();
				if(menuItem == null) {
					msgErrorId = "ftz-1049";
					break;
				}
				
				// Update zone in the cache.
				if(!cacheZone(adapter, menuItem)) {
					msgErrorId = "ftz-1050";
					break;
				}

				// Update zone in GUI.
				menuItem.expanded = false; // Get item out of expanded state.
				adapter.notifyDataSetChanged();

				// Update zone in the database.
				if(!TimeZoneManager.saveZoneToDb(activity, menuItem, dateEdit))
					msgErrorId = "ftz-1051";
				
				break;
			} while (false);
			
		} catch(Exception e) {
			AppLog.saveErrorLog(activity, "ftz-1003", e);
			return;
		}
		
		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}
	
	/**
	 * Writes a zone into the adapter cache under its rowId as a string, e.g. rowId 12 uses key
	 * "12". There are three cases: no cache, a new zone (pinned, whose key must not exist yet,
	 * handed to storeZone) and an existing zone (whose key must exist, with its md5 and data
	 * overwritten in place). It returns false on a duplicate or missing key, or on any exception.
	 */
	static boolean cacheZone(TimeZoneAdapter adapter, MenuItem2 menuItem) {

		try {
			String key = String.valueOf(menuItem.rowId);

			// Without a cache the zone object is built but not stored.
			if(adapter.zonesJson == null) {
				JSONObject zonesJs = new JSONObject();

				// Create and add zone object to it.
				JSONObject objectJs = new JSONObject();
				objectJs.put("md5", adapter.computeHash(menuItem));
				objectJs.put("data", adapter.zoneToJson(menuItem));
				zonesJs.put(key, objectJs);
				menuItem.ready = false;

				return true;

			} else if(menuItem.pinned) { // Item is not yet in the cache.
				if(adapter.zonesJson.has(key))
					return false;

				menuItem.pinned = false;

				return adapter.storeZone(key, menuItem);

			} else { // Item should point to zone in cache.
				if(!adapter.zonesJson.has(key))
					return false;

				// Update just an object.
				JSONObject objectJs = JsonUtils.getJsonObject(adapter.zonesJson, key);
				if(objectJs == null)
					return false;

				objectJs.put("md5", adapter.computeHash(menuItem));
				objectJs.put("data", adapter.zoneToJson(menuItem));
				adapter.zonesJson.put(key, objectJs);
				// Clearing ready follows every update that rebuilds the md5 and data entries.
				menuItem.ready = false;

				return true;
			}
		} catch(Exception e) {
			AppLog.logException(e);
			return false;
		}
	}
	
	// Update time zone in the database when zone is edited.
	private static boolean saveZoneToDb(AppCompatActivity activity, MenuItem2 menuItem, String dateEdit) {
		
		// When everyday is 1, an empty day list is stored, matching the row addZone inserts. Times
		// are padded to hh:mm:ss. The update matches on zone_id alone, and the method returns true
		// only when updateRows reports success.
		try {
			int actionId = menuItem.status;
			String dayOfWeek;
			if(actionId == 1)
				dayOfWeek = "";
			else
				dayOfWeek = TimeZoneManager.buildDayOfWeek(menuItem.json);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("zone_active", menuItem.type);
			contentValues.put("zone_time_start", TimeZoneManager.normalizeTime(menuItem.deviceName));
			contentValues.put("zone_time_end", TimeZoneManager.normalizeTime(menuItem.deviceType));
			contentValues.put("zone_everyday", actionId);
			contentValues.put("zone_day_of_week", dayOfWeek);
			contentValues.put("date_edit", dateEdit);
			String whereClause = "zone_id='" + menuItem.rowId + "'";
			if(DatabaseHelper.updateRows(activity, DataBaseProvider.TIME_ZONES, contentValues, whereClause))
				return true;
				
		} catch(Exception e) {
			AppLog.logException(e);
		}
		
		return false;
	}
	
	/**
	 * Adds a zone the server has just created. The default item has every day selected in its
	 * JSON, while the database row stores everyday 1 with an empty day list. After the cache and
	 * database writes succeed, the item is added, the list is sorted, and the list scrolls to the
	 * new zone and selects it.
	 */
	public static void addZone(AppCompatActivity activity, TimeZoneAdapter adapter, String dateEdit,
							   int zoneId) {

		String msgErrorId = null;
		try {
			do {
				if(zoneId < 1) {// Error.
					msgErrorId = "ftz-1045";
					break;
				}

				// Create object with all days of week selected.
				JSONObject objects = new JSONObject();
				for(int i = 1; i < 8; i++)
					objects.put(String.valueOf(i), "1");
				MenuItem2 menuItem = new MenuItem2(zoneId, 1, "00:00", "00:00", 1, objects);
				// status is the everyday flag sent by updateSingleZone; 1 here matches the
				// zone_everyday value inserted below.
				menuItem.status = 1;
				menuItem.pinned = true; // Cache method need this.

				// Store to cache.
				if(!cacheZone(adapter, menuItem)) {
					msgErrorId = "ftz-1046";
					break;
				}

				String deviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
				ContentValues contentValues = new ContentValues();
				contentValues.put("zone_id", zoneId);
				contentValues.put("zone_active", 1);
				contentValues.put("zone_time_start", "00:00:00");
				contentValues.put("zone_time_end", "00:00:00");
				contentValues.put("zone_everyday", 1);
				contentValues.put("zone_day_of_week", "");
				contentValues.put("device_id", deviceId);
				contentValues.put("date_edit", dateEdit);

				if(!DatabaseHelper.insertRow(activity, DataBaseProvider.TIME_ZONES, contentValues)) {
					msgErrorId = "ftz-1047";
					break;
				}

				// A count of 0, checked before add, means this is the first zone, so the page that
				// onZoneDeleted hides when the list empties is shown again.
				if(adapter.getCount() == 0)
					ViewUtils.setViewVisible(activity, R.id.timezones_root_page, true);

				adapter.maxZoneId = zoneId;
				adapter.add(menuItem);
				adapter.sortZones(0);

				// Scroll to selected item.
				CustomListView listView = activity.findViewById(R.id.time_zones_edit_list_id);
				// The position is looked up after sortZones, because sorting can move the new
				// item.
				int pos = adapter.findPositionById(zoneId);
				listView.setPosition(pos);

				// Set new zone as selected.
				adapter.selectPosition(pos, true);

				return;
			} while (false);

		} catch(Exception e) {
			AppLog.saveErrorLog(activity, "ftz-1001", e);
			return;
		}

		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}

	/**
	 * Turns a day selection into a comma list by checking keys "1" to "7" for presence only; the
	 * values are ignored. Example: {"1":"1","3":"1","7":"0"} gives "1,3,7". No keys gives "", and
	 * a null argument throws, which the catch turns into "".
	 */
	public static String buildDayOfWeek(JSONObject selectedDoW_) {
		try {
			StringBuilder dayOfWeek = new StringBuilder();
			String key;

			for(int i = 1; i < 8; i++) {
				key = String.valueOf(i);
				if(selectedDoW_.has(key)) {
					dayOfWeek.append(",").append(key);
				}
			}

			// Trim leading "," symbol.
			if(!dayOfWeek.toString().equals(""))
				dayOfWeek = new StringBuilder(dayOfWeek.substring(1));

			return dayOfWeek.toString();

		} catch(Exception e) {
			AppLog.logException(e);
			return "";
		}
	}

	/**
	 * Pads a two-part time with seconds: "08:30" becomes "08:30:00", while "08:30:00" and "8" come
	 * back unchanged. With a null input the split throws and null is returned.
	 */
	public static String normalizeTime(String time) {
		try {
			// We expect 5 (hh:mm) or 8 (hh:mm:ss) characters as input, but we're not always sure for this so be safe.
			String[] strings = time.split(":");
			if(strings.length == 2)
				time += ":00"; // Make sure 8 character long "hh:mm:ss" time string is returned.
		} catch (Exception e) {
			AppLog.logException(e);
		}

		return time;
	}

	/**
	 * Sends a new-zone request for zone 1 with an empty day selection, which buildDayOfWeek turns
	 * into "". The device comes from stored page data. The reply goes through onSyncResponse, and
	 * updateSingleZone still needs the temp_data1_id view to exist.
	 */
	public static void reloadTimezones(AppCompatActivity activity) {

		try {
			MenuItem2 menuItem = new MenuItem2(1, 1, "00:00", "00:00", 1, new JSONObject());
			menuItem.status = 1;
			String deviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
			updateSingleZone(activity, menuItem, deviceId, true);
		} catch(Exception e) { AppLog.saveErrorLog(activity, "ftz-1000", e); }
	}

	/**
	 * Returns null when the list view is missing. An adapter of another type throws
	 * ClassCastException, which is logged, and null is returned.
	 */
	public static TimeZoneAdapter getZoneEditAdapter(Activity activity) {
		try {
			ListView listView = activity.findViewById(R.id.time_zones_edit_list_id);
			if(listView != null)
				return (TimeZoneAdapter) listView.getAdapter();
		} catch(Exception e) { AppLog.logException(e); }

		return null;
	}

	/**
	 * Opens the time zone page for the device in menuItem, with the id read from token and the
	 * name from title. It decides whether to reload and stores the device id, name and reload flag
	 * for the page.
	 */
	@SuppressLint("WrongConstant")
	public static void openTimezonesPage(AppCompatActivity activity, MenuItem2 menuItem) {
		try {
			ViewUtils.showPageView(activity, "page_time_zones");

			String deviceId = menuItem.token; // device_id.
			String deviceName = menuItem.title; // name.

			// The previous device id must be read before the new value is stored below, or the
			// device-change test would always match.
			String oldDeviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");

			// Now open page with stored data.
			JSONObject object = new JSONObject();
			object.put("device_id", deviceId);
			object.put("name", deviceName);

			// Update session.
			HistoryMenuHelper.setDeviceSession(activity, menuItem, 3);

			// Decide if update is needed: device changed, last sync failed or data older than 5 minutes.
			boolean needUpdate = !oldDeviceId.equals(deviceId) || JsonUtils.getStoredString(activity, "page_timezones_data", "error").equals("1");
			// A reload is needed on a device change, after an error flag of "1", or when more than
			// 300000 ms have passed since lastUpdateTime. Example: same device, no error and a
			// sync 4 minutes ago gives reload 0.
			long inactiveMilliseconds = 300000; // 5 * 60 * 1000;
			boolean tooOld = AppUtils2.getElapsedMillis() - AppState.lastUpdateTime > inactiveMilliseconds;
			boolean needRefresh = needUpdate || tooOld; // Check for update too old.
			AppLog.logWarning("app12", "need_refresh = " + needRefresh);

			if(needRefresh) {
				ViewUtils.showLoadingDialog(activity);
				object.put("reload", 1);
				// The root page stays hidden while a reload is pending, so data from an earlier
				// device is not shown.
				ViewUtils.setViewVisible(activity, R.id.timezones_root_page, false); // Possibly there is previous page data set.
			} else
				object.put("reload", 0);

			// Open page.
			ViewUtils.setSubpage(activity, "page_time_zones");
			AppViewPager viewPager = activity.findViewById(R.id.pager);

			// Save device name and id and show the page.
			JsonUtils.putStoredValue(activity, "page_timezones_data", object.toString());
			viewPager.setCurrentItem(1);

		} catch(Exception e) {
			ViewUtils.dismissDialog();
			AppLog.saveErrorLog(activity, "ftz-1002", e);
		}
	}

	/**
	 * A missing cache counts as success because there is nothing to remove. A missing key returns
	 * false, which onZoneDeleted reports as an error.
	 */
	private static boolean removeCachedZone(TimeZoneAdapter adapter, String key) {
		try {
			if(adapter.zonesJson == null)
				return true;

			if(!adapter.zonesJson.has(key))
				return false;

			adapter.zonesJson.remove(key);

			return true;

		} catch(Exception e) {
			AppLog.logException(e);
			return false;
		}
	}

	/**
	 * Expects exactly two arguments, a MenuItem2 first and then its TimeZoneAdapter. Other types
	 * throw ClassCastException and are logged under the catch's id. It also needs a zone id of at
	 * least 1 and a non-empty stored device id before it sends the delete request.
	 */
	public static void deleteZone(AppCompatActivity activity, Object... params) {

		String msgErrorId = null;

		try {
			do {
				if(params == null || params.length != 2) {
					msgErrorId = "ftz-1035";
					break;
				}

				MenuItem2 menuItem = (MenuItem2) params[0]; // Connected with "zone_id" column.
				TimeZoneAdapter adapter = (TimeZoneAdapter) params[1];

				if(menuItem == null || adapter == null) {
					msgErrorId = "ftz-1036";
					break;
				}

				String deviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
				String userId = AppUtils2.getStringPreference(activity, "db_user_id");
				int zoneId = menuItem.rowId;

				if(zoneId < 1 || deviceId.equals("")) {
					msgErrorId = "ftz-1037";
					break;
				}

				// Create server response holder.
				ServerCallTask serverTask = new ServerCallTask(false) {

					@Override
					public void onSuccess(JSONObject response) {
						TimeZoneManager.onZoneDeleted(activity, adapter, menuItem, response);
					}

					@Override
					public void onError(int statusCode) {
						ViewUtils.dismissDialog();
						AppUtils2.showToast(activity, activity.getString(R.string.tech_error3));
					}
				};

				Map<String, String> params1 = new HashMap<>();
				params1.put("type", "delete_timezone");
				params1.put("user_id", userId);
				params1.put("device_id", deviceId);
				params1.put("zone_id", String.valueOf(zoneId));
				params1.put("android_device_id", AppUtils.getOrCreateDeviceId(activity));
				ViewUtils.showLoadingDialog(activity);
				new ServerRequest(activity, "/app_php/getdata_clientapp.php", params1, serverTask);

				return;
			} while (false);

		} catch(Exception e) {
			ViewUtils.dismissDialog();
			AppLog.saveErrorLog(activity, "ftz-1038", e);
			return;
		}

		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}

	/**
	 * Applies a confirmed delete in order: cache, then adapter, then database. The page is hidden
	 * once the adapter is empty. The local delete must affect exactly one row; for example, 0 rows
	 * gives an error toast even though the list has already dropped the item.
	 */
	public static void onZoneDeleted(AppCompatActivity activity, TimeZoneAdapter adapter, MenuItem2 menuItem, JSONObject response) {

		String msgErrorId = null;

		try {
			do {
				ViewUtils.dismissDialog();

				if(response == null) {
					msgErrorId = "ftz-1039";
					break;
				}

				if(!JsonUtils.getBoolean(response, "update_ok")) {
					msgErrorId = "ftz-1040";
					break;
				}

				// Now remove from cache.
				int zoneId = menuItem.rowId;
				if(!removeCachedZone(adapter, String.valueOf(zoneId))) {
					msgErrorId = "ftz-1042";
					break;
				}

				// Now remove from adapter.
				adapter.remove(menuItem); // Update ui.

				if(adapter.getCount() == 0)
					ViewUtils.setViewVisible(activity, R.id.timezones_root_page, false);

				// From db.
				int rowCount = DatabaseHelper.deleteRows(activity, DataBaseProvider.TIME_ZONES, "zone_id='" + zoneId + "'"); // Update local db.
				if(rowCount != 1) {
					msgErrorId = "ftz-1043";
					break;
				}

				return;
			} while (false);

		} catch(Exception e) {
			AppLog.saveErrorLog(activity, "ftz-1044", e);
			return;
		}

		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}

	/**
	 * Sends the pending active value held in menuItem.total for one zone. The callback captures
	 * deviceId, which onZoneUpdated receives. A zone id below 1 or an empty stored device id stops
	 * the request with an error toast.
	 */
	public static void updateZoneActive(AppCompatActivity activity, TimeZoneAdapter adapter, MenuItem2 menuItem) {

		String msgErrorId = null;

		try {
			do {
				String deviceId = JsonUtils.getStoredString(activity, "page_timezones_data", "device_id");
				String userId = AppUtils2.getStringPreference(activity, "db_user_id");

				// Create server response holder.
				ServerCallTask serverTask = new ServerCallTask(false) {

					@Override
					public void onSuccess(JSONObject response) {
						TimeZoneManager.onZoneUpdated(activity, adapter, menuItem, deviceId, response);
					}

					@Override
					public void onError(int statusCode) {
						ViewUtils.dismissDialog();
						AppUtils2.showToast(activity, activity.getString(R.string.tech_error3));
					}
				};

				int zoneId = menuItem.rowId;
				int zoneActive = menuItem.total;

				if(zoneId < 1 || deviceId.equals("")) {
					msgErrorId = "ftz-1025";
					break;
				}

				Map<String, String> params = new HashMap<>();
				params.put("type", "update_timezone_active_status");
				params.put("user_id", userId);
				params.put("device_id", deviceId);
				params.put("zone_active", String.valueOf(zoneActive));
				params.put("zone_id", String.valueOf(zoneId));
				params.put("android_device_id", AppUtils.getOrCreateDeviceId(activity));
				ViewUtils.showLoadingDialog(activity);
				new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, serverTask);

				return;
			} while (false);

		} catch(Exception e) {
			ViewUtils.dismissDialog();
			AppLog.saveErrorLog(activity, "ftz-1026", e);
			return;
		}

		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}

	/**
	 * Applies a confirmed active toggle. The pending value in total must be 0 or 1, and it is
	 * copied to type before cacheZone so the cached hash and data reflect the new state.
	 * Afterwards total is reset to -1, and the database row gets the new zone_active and
	 * date_edit.
	 */
	public static void onZoneUpdated(AppCompatActivity activity, TimeZoneAdapter adapter, MenuItem2 menuItem, String deviceId,
									 JSONObject response) {

		String msgErrorId = null;

		try {
			do {
				ViewUtils.dismissDialog();

				if(response == null) {
					msgErrorId = "ftz-1027";
					break;
				}

				if(!JsonUtils.getBoolean(response, "update_ok")) {
					msgErrorId = "ftz-1028";
					break;
				}

				String dateEdit = JsonUtils.getString(response, "date_edit");
				if(dateEdit == null) {
					msgErrorId = "ftz-1029";
					break;
				}

				int zoneActive = menuItem.total;
				if(zoneActive < 0 || zoneActive > 1) {
					msgErrorId = "ftz-1030";
					break;
				}

				menuItem.type = zoneActive; // Update menuItem.

				// First update cache.
				if(!cacheZone(adapter, menuItem)) {
					msgErrorId = "ftz-1031";
					break;
				}

				// Reset the pending active state.
				menuItem.total = -1;
				menuItem.expanded = false; // Get item out of expanded state.
				adapter.notifyDataSetChanged();

				// Second update database.
				ContentValues contentValues = new ContentValues();
				contentValues.put("zone_active", menuItem.type);
				contentValues.put("date_edit", dateEdit);
				String whereClause = "zone_id='" + menuItem.rowId + "'";
				if(!DatabaseHelper.updateRows(activity, DataBaseProvider.TIME_ZONES, contentValues, whereClause)) {
					msgErrorId = "ftz-1032";
					break;
				}

				// Attach device id to the response.
				response.put("device_id", deviceId);

				return;
			} while (false);

		} catch(Exception e) {
			AppLog.saveErrorLog(activity, "ftz-1034", e);
			return;
		}

		if(msgErrorId != null) {
			AppLog.logDebug("app12", "Error id: " + msgErrorId);
			AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
		}
	}
}
