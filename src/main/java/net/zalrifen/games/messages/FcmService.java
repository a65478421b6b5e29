/*
 * Receives Firebase data messages for a logged-in user, parses the "jsondata" payload and
 * dispatches on its numeric action. The actions cover PIN changes, permission removal, app
 * uninstall status, a location refresh, signal-controller messages, daily kid reports and generic
 * notifications. Actions 4, 1 and 3 and the default case build a title, a plain-text message and
 * an HTML message. After a shared check, these are stored through NotificationStore and shown as a
 * system notification only when the payload marks this device as critical. The application context
 * captured in onCreate is shared by every helper, and onNewToken persists and forwards refreshed
 * tokens.
 */
package net.zalrifen.games.messages;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.NotificationStore;
import app.ui.ParentApiHelper;
import app.ui.ViewUtils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.fcm.FcmRegistrar;
import app.messages.KidNotificationBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import map.LocationMap;
import map.LocationSync;

import java.util.Iterator;
import java.util.Map;

import net.zalrifen.games.app.MainActivity;
import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import notification.NotificationSender;

import org.json.JSONArray;
import org.json.JSONObject;

import signal.SignalController;

public class FcmService extends FirebaseMessagingService {

	/**
	 * Set in onCreate; saveToken returns early while it is null, and the other helpers use it
	 * without a check.
	 */
	private Context context;

	/**
	 * Returns the value stored under the given key, or null
	 */
	private String getMapValue(Map<String, String> data, String key) {
		// A missing key yields null, and any exception from the map is logged and also yields
		// null.
		String value = null;
		try {
			if (data.containsKey(key)) {
				value = (String) data.get(key);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return value;
	}

	/**
	 * Refreshes the location page with a position received from the server
	 */
	private void handleLocationMessage(AppCompatActivity activity,
			JSONObject locationData) {
		try {
			double lat = JsonUtils.getDouble(locationData, "latitude");
			double lon = JsonUtils.getDouble(locationData, "longitude");
			double distance = JsonUtils.getDouble(locationData, "accuration");
			long timestamp = JsonUtils.getLongOr(locationData, "timestamp", -1);
			String datetime = JsonUtils.getString(locationData, "datetime");
			// A coordinate or accuracy equal to -99999, a missing datetime or a timestamp of -1
			// ends processing silently.
			if (lat == -99999 || lon == -99999 || distance == -99999
					|| datetime == null || timestamp == -1) {
				return;
			}
			// Nothing is shown unless a location page instance already exists.
			LocationMap locationMap = LocationMap.instance;
			if (locationMap == null) {
				return;
			}
			// The same timestamp as the displayed location means a duplicate push, which is
			// ignored.
			if (locationMap.timestamp == timestamp) {
				return;
			}
			long lastLocationTime = DatabaseHelper.getConfigLong(activity,
					"last_location_time");
			// Stale positions are dropped, so out-of-order pushes never move the map back; for
			// example, with a stored time of 1000, an incoming 1000 or 999 is ignored.
			if (timestamp <= lastLocationTime) {
				return;
			}
			String address = LocationSync.extractAddress(locationData);
			if (address != null) {
				// The address is saved with the device language code, falling back to "en".
				final String devCode = AppUtils2.getLanguageCodeOrDefault("en");
				LocationSync.saveAddress(context, address, lat, lon, devCode,
						true);
			}
			// The timestamp is stored before display, so a resend of the same message is rejected
			// by the check above.
			DatabaseHelper.upsertConfig(activity, "last_location_time",
					String.valueOf(timestamp));
			new Thread() {

				private void showLocation(double lat, double lon,
						double distance, AppCompatActivity activity,
						String datetime, long timestamp) {
					try {
						LocationMap current = LocationMap.instance;
						boolean addrChanged = false;
						// The map is flagged as changed when any of latitude, longitude or
						// accuracy differs from the current instance.
						if (current.lat != lat || current.lon != lon
								|| current.distance != distance) {
							addrChanged = true;
						}
						AppLog.logWarning("app20",
								"LoadLocationPage from FCM");
						new LocationMap(activity, lat, lon, distance, datetime,
								timestamp, addrChanged, false);
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}

				@Override
				public void run() {
					try {
						// The thread only posts to the UI thread, so the new LocationMap is always
						// built on the activity's UI thread.
						activity.runOnUiThread(() -> showLocation(lat, lon,
								distance, activity, datetime, timestamp));
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}

			}.start();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Saves the Firebase token and hands it to the registrar and the parent
	 * API helper
	 */
	private void saveToken(String token) {
		try {
			// Without a context (before onCreate) or with a null token, nothing is stored or
			// forwarded.
			if (context == null || token == null) {
				return;
			}
			// The token is saved locally first, then passed to the registrar and the parent API
			// helper in that order.
			AppUtils2.setStringPreference(context, "db_fcm_token", token);
			FcmRegistrar.registerToken(context, token);
			ParentApiHelper.exportFcmToken(context, token);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Escapes single quotes of a value used inside an SQL string literal
	 */
	private static String escapeSql(String value) {
		// Doubles each quote, so O'Neil becomes O''Neil; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Update database records for given device Id
	 */
	private void updateDevicePerms(String deviceId, String values) {
		try {
			Uri uri = DataBaseProvider.permsUri;
			String filter = "device_id='" + escapeSql(deviceId) + "'";
			JSONArray ary = DatabaseHelper.queryJson(context, uri, filter,
					null, null);
			AppLog.logError("app11", "ary = " + ary);
			// A null query result counts as no record, and a new row is inserted with the raw
			// values string.
			if (ary == null) {
				ContentValues cv = new ContentValues();
				cv.put("perm_data", values);
				cv.put("device_id", deviceId);
				DatabaseHelper.insertRow(context, uri, cv);
				return;
			}
			JSONArray jsonArray;
			JSONObject resObject = new JSONObject();
			// Only the first matching record is considered.
			JSONObject jRec = JsonUtils.getObjectAt(ary, 0);
			if (jRec != null) {
				jsonArray = JsonUtils.getJsonArray(jRec, "perm_data");
				// If the stored record has no parseable perm_data array, it is overwritten with
				// the incoming string as is.
				if (jsonArray == null) {
					DatabaseHelper.updateColumn(context, uri, "perm_data",
							values, filter);
					return;
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						String jsonText = jsonArray.getString(i);
						if (jsonText != null) {
							// resObject acts as a set keyed by permission name, so stored
							// ["a","b"] merged with incoming ["b","c"] gives a, b and c once each.
							resObject.put(jsonText, 1);
						}
					}
				}
			}
			jsonArray = JsonUtils.parseArray(values);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					String jsonText = jsonArray.getString(i);
					if (jsonText != null) {
						resObject.put(jsonText, 1);
					}
				}
			}
			// If both lists are empty, nothing is written; otherwise the merged names are saved in
			// the object's key-iteration order.
			if (resObject.length() > 0) {
				jsonArray = new JSONArray();
				for (Iterator<String> iter = resObject.keys(); iter
						.hasNext();) {
					jsonArray.put(iter.next());
				}
				DatabaseHelper.updateColumn(context, uri, "perm_data",
						jsonArray.toString(), filter);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * To be valid PIN code must set to "none" or is a number with 4 or more
	 * digits
	 */
	private boolean isValidPin(String pinCode) {
		try {
			if (pinCode == null) {
				return false;
			}
			if (pinCode.equals("none")) {
				return true;
			}
			// For example, "0123" and "none" pass, while "123" (too short) and "12a4" (non-digit)
			// fail.
			if (AppUtils2.matchesRegex(pinCode, "[0-9]+")
					&& pinCode.length() >= 4) {
				return true;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return false;
	}

	/**
	 * Updates the uninstall status and block list of a device's apps on a
	 * background thread
	 */
	private void updateAppsUninstallStatus(final JSONObject messageData) {
		new Thread() {

			@Override
			public void run() {
				try {
					AppLog.logInfo("app11",
							"messageData = " + messageData);
					String deviceId = JsonUtils.getString(messageData,
							"device_id");
					String appsJsonText = JsonUtils.getString(messageData,
							"app_data");
					// A missing device id or app list aborts the whole update.
					if (deviceId == null || appsJsonText == null) {
						AppLog.logInfo("app11",
								"appsUpdateStatusUninstalled = false (1)");
						return;
					}
					JSONArray aryApps = JsonUtils.parseArray(appsJsonText);
					if (aryApps == null) {
						AppLog.logInfo("app11",
								"appsUpdateStatusUninstalled = false (2)");
						return;
					}

					for (int i = 0; i < aryApps.length(); i++) {
						JSONObject jObj = JsonUtils.getObjectAt(aryApps, i);
						if (jObj == null) {
							continue;
						}
						String appId;
						int appUninstall;
						int blockListId;
						appId = JsonUtils.getString(jObj, "app_id");
						appUninstall = JsonUtils.getInt(jObj, "app_uninstall");
						blockListId = JsonUtils.getInt(jObj, "block_id");
						// An entry is skipped when it has no app_id, when app_uninstall is not 0
						// or 1, or when block_id is negative.
						if (appId == null || appUninstall < 0
								|| appUninstall > 1 || blockListId < 0) {
							continue;
						}
						// Each valid entry updates the rows matching both the device and the app
						// id, with both values quote-escaped.
						String filter = "device_id='" + escapeSql(deviceId)
								+ "' and app_id='" + escapeSql(appId) + "'";
						ContentValues v = new ContentValues();
						v.put("app_uninstall", appUninstall);
						v.put("block_list_id", blockListId);
						DatabaseHelper.updateRows(context,
								DataBaseProvider.appsUri, v, filter);
					}
					AppLog.logVerbose("app11",
							"update appsUpdateStatusUninstalled OK !");
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}

		}.start();
	}

	/**
	 * From data in json object check if should display or not notifications for
	 * given device id only for cases which are important
	 */
	private boolean isCritical(JSONObject jObj, String deviceId) {
		try {
			JSONObject critical = JsonUtils.getJsonObject(jObj, "critical_on");
			if (critical == null) {
				return false;
			}
			// The critical_on object is keyed by device id, and only the value 1 counts; a missing
			// key defaults to -1 and gives false.
			int value = JsonUtils.getIntOr(critical, deviceId, -1);
			if (value == 1) {
				return true;
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return false;
	}

	/**
	 * Creates a bundle holding a single string value
	 */
	private Bundle createBundle(String key, String value) {
		try {
			Bundle b = new Bundle();
			b.putString(key, value);
			return b;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		// Reached only if building the bundle throws.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The application context is kept instead of the service, and all helpers read it from the
		// field.
		context = getApplicationContext();
		AppLog.logDebug("app11", "FcmService onCreate !");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AppLog.logDebug("app11", "FcmService onDestroy !");
	}

	// Catch the message from Firebase server
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		AppLog.logWarning("app17", "FcmService onMessageReceived !");
		try {
			// Messages are dropped while no user is logged in, which getUserId reports as an id
			// below 1.
			if (AppUtils2.getUserId(context) < 1) {
				AppLog.logDebug("app11", "user not logged");
				return;
			}

			Map<String, String> data = remoteMessage.getData();
			AppLog.logError("app11", "data = " + data);
			final String messageData = getMapValue(data, "jsondata");
			if (messageData == null) {
				AppLog.logDebug("app11", "missing messageData(1)");
				return;
			}

			JSONObject jMessageData = JsonUtils.parseObject(messageData);
			if (jMessageData == null) {
				AppLog.logDebug("app11", "missing messageData(2)");
				return;
			}

			int action = JsonUtils.getInt(jMessageData, "action");
			AppLog.logError("app11", "action = " + action);
			if (action < 1) {
				AppLog.logDebug("app11", "missing action");
				return;
			}

			// These stay null or -1 for actions that produce no notification, and the check after
			// the switch then returns.
			String msgTitle = null;
			String textMessage = null;
			int msgType = -1;
			String htmlMessage = null;
			AppCompatActivity activity;
			String deviceId;
			String devname;
			switch (action) {
			// Action 4 reads the notification as a nested object and bolds the HTML-encoded device
			// name; String.valueOf keeps a null name from reaching htmlEncode.
			case 4:
				JSONObject jonNotif = JsonUtils.getJsonObject(jMessageData,
						"notification");
				if (jonNotif == null) {
					return;
				}
				devname = JsonUtils.getString(jonNotif, "msg_devname");
				msgTitle = context.getString(R.string.abc_security);
				textMessage = context.getString(R.string.very_wrong_pin,
						devname);
				htmlMessage = context.getString(R.string.very_wrong_pin,
						"<b>" + TextUtils.htmlEncode(String.valueOf(devname)) + "</b>");
				msgType = JsonUtils.getInt(jonNotif, "msg_type");
				break;

			case 2:
				AppLog.logVerbose("app11", "ACTION_APP_UPDATE ...");
				updateAppsUninstallStatus(jMessageData);
				break;

			case 1:
				AppLog.logVerbose("app11", "ACTION_UPDATE_PIN ...");
				deviceId = JsonUtils.getString(jMessageData, "device_id");
				String pinCode = JsonUtils.getString(jMessageData, "pin_code");
				long timeSend = JsonUtils.getLongOr(jMessageData, "time_send", 0);
				// The PIN change is applied only with a device id, a valid PIN and a positive send
				// time, and only if updatePincode reports success.
				if (deviceId == null || pinCode == null || !isValidPin(pinCode)
						|| timeSend < 1) {
					return;
				}
				// The notification is shown only when updatePincode reports success.
				if (!AppUtils.updatePincode(context, deviceId, pinCode, timeSend)) {
					return;
				}
				// Unlike action 4, the notification arrives here as a JSON string that must be
				// parsed.
				final String strJSON3 = JsonUtils.getString(jMessageData,
						"notification");
				if (strJSON3 == null) {
					return;
				}
				final JSONObject jonNotif2 = JsonUtils.parseObject(strJSON3);
				if (jonNotif2 == null) {
					return;
				}
				devname = JsonUtils.getString(jonNotif2, "msg_devname");
				if (devname == null) {
					return;
				}
				// "none" means the PIN was removed; otherwise the new PIN is appended to the text,
				// in bold in the HTML version.
				if (pinCode.equals("none")) {
					msgTitle = context.getString(R.string.remove_pin_code_title);
					textMessage = context.getString(R.string.remove_pin_code,
							devname);
					htmlMessage = context.getString(R.string.remove_pin_code,
							"<b>" + TextUtils.htmlEncode(devname) + "</b>");
				} else {
					msgTitle = context.getString(R.string.notif_change_pin_code_title);
					textMessage = context.getString(
							R.string.notif_change_pin_code_text, devname)
							+ " " + pinCode;
					htmlMessage = context.getString(
							R.string.notif_change_pin_code_text, TextUtils.htmlEncode(devname))
							+ " <b>" + pinCode + "</b>";
				}
				msgType = JsonUtils.getInt(jonNotif2, "msg_type");
				break;

			case 3:
				AppLog.logVerbose("app11", "ACTION_REMOVE_PERMS ...");
				deviceId = JsonUtils.getString(jMessageData, "device_id");
				String permRemove = JsonUtils
						.getString(jMessageData, "perm_remove");
				AppLog.logDebug("app11", "device_id = " + deviceId);
				AppLog.logDebug("app11", "perm_remove = " + permRemove);
				if (deviceId == null || permRemove == null) {
					return;
				}
				// json array
				JSONArray jsonArray = JsonUtils.parseArray(permRemove);
				if (jsonArray == null) {
					return;
				}
				updateDevicePerms(deviceId, permRemove);

				final String strJSON33 = JsonUtils.getString(jMessageData,
						"notification");
				if (strJSON33 == null) {
					return;
				}
				JSONObject jonNotif3 = JsonUtils.parseObject(strJSON33);
				if (jonNotif3 == null) {
					return;
				}
				devname = JsonUtils.getString(jonNotif3, "msg_devname");
				if (devname == null) {
					return;
				}
				msgTitle = context.getString(R.string.notif_remove_perms);
				textMessage = context
						.getString(R.string.notif_remove_perms_text, devname);
				htmlMessage = context.getString(
						R.string.notif_remove_perms_text, "<b>" + TextUtils.htmlEncode(devname)
								+ "</b>");
				msgType = JsonUtils.getInt(jonNotif3, "msg_type");
				int count = jsonArray.length();
				StringBuilder sb = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				String strPermName;
				// Known permission keys map to localized names, and unknown keys are skipped.
				for (int i = 0; i < count; i++) {
					String key = jsonArray.getString(i);
					switch (key) {
					case "perms_overlay":
						strPermName = context.getString(R.string.perms_overlay);
						break;
					case "perms_usage_stats":
						strPermName = context
								.getString(R.string.perms_usage_stats);
						break;
					case "perms_batt_optimize":
						strPermName = context
								.getString(R.string.perms_batt_optimize);
						break;
					case "perms_bgr_data_usage":
						strPermName = context
								.getString(R.string.perms_bgr_data_usage);
						break;
					case "perms_location":
						strPermName = context.getString(R.string.perms_location);
						break;
					case "perms_physical":
						strPermName = context
								.getString(R.string.perms_physical);
						break;
					case "perms_accessibility":
						strPermName = context
								.getString(R.string.perms_accessibility);
						break;
					case "perms_admin":
						strPermName = context.getString(R.string.perms_admin);
						break;
					case "perms_gps_on":
						strPermName = context.getString(R.string.perms_gps_on);
						break;
					case "perms_audio_rec":
						strPermName = context
								.getString(R.string.perms_audio_rec);
						break;
					default:
						strPermName = null;
						break;
					}
					if (strPermName != null) {
						// Inserting at position 0 reverses the order, so
						// ["perms_overlay","perms_location"] lists location first, then overlay.
						sb.insert(0, "\n- " + strPermName);
						sb2.insert(0, "<br>- <font color='#006633'>"
								+ strPermName + "</font>");
					}
				}
				// The permission list is appended only when at least one key was recognized;
				// otherwise the message has no colon suffix.
				if (sb.length() > 0) {
					String str_perm_names = sb.toString();
					textMessage = textMessage + ":" + str_perm_names;
					htmlMessage = htmlMessage + ":" + sb2;
					AppLog.logInfo("app11", "str_perm_names = " + str_perm_names);
				}
				break;

			case 5:
				// The location is applied only while the current activity shows the parents page's
				// location subpage, and this case returns without storing a notification.
				activity = MainActivity.currentActivity;
				if (activity == null) {
					return;
				}
				String pageName = ViewUtils.getCurrentPageName(activity);
				if (pageName == null || !pageName.equals("page_second_parents")) {
					return;
				}
				String subPage = ViewUtils.getSubpage(activity);
				if (subPage == null || !subPage.equals("page_location")) {
					return;
				}
				JSONObject locData = JsonUtils.getJsonObject(jMessageData,
						"loc_data");
				if (locData == null) {
					return;
				}
				handleLocationMessage(activity, locData);
				return;

			case 8:
				// handled by signal controller
				AppLog.logVerbose("app11", "ACTION_SIGNAL_TO_KID_OK ...");
				String signalSessionId = JsonUtils.getString(jMessageData,
						"signal_session_id");
				// Action 8 posts message what=1 with the session id to the signal handler, and
				// action 9 posts what=2; neither sets a title, so the final check ends processing.
				if (SignalController.signalHandler != null) {
					Bundle bundle = createBundle("signal_session_id",
							signalSessionId);
					Message msg = SignalController.signalHandler
							.obtainMessage(1);
					msg.setData(bundle);
					SignalController.signalHandler.sendMessage(msg);
				}
				break;

			case 9:
				AppLog.logVerbose("app11", "ACTION_REACTION_KID_SIGNAL ...");
				signalSessionId = JsonUtils.getString(jMessageData,
						"signal_session_id");
				if (SignalController.signalHandler != null) {
					Bundle bundle = createBundle("signal_session_id",
							signalSessionId);
					Message msg = SignalController.signalHandler
							.obtainMessage(2);
					msg.setData(bundle);
					SignalController.signalHandler.sendMessage(msg);
				}
				break;

			case 7:
				long timeSend2 = JsonUtils.getLongOr(jMessageData, "time_send", -1);
				// A missing or non-positive send time skips the day report.
				if (timeSend2 < 1) {
					break;
				}
				KidNotificationBuilder kidNotificationBuilder = new KidNotificationBuilder(
						context, jMessageData).collectKidNames();
				if (kidNotificationBuilder != null
						&& kidNotificationBuilder.kidSummary != null) {
					final String title = context
							.getString(R.string.day_report_title);
					// The plural title is used when more than one kid is reported.
					int resId = (kidNotificationBuilder.kidCount > 1) ? R.string.day_report_kids
							: R.string.day_report_kid;
					String kidsSummary = context.getString(resId) + " "
							+ kidNotificationBuilder.kidSummary;
					long timezoneOffsetMillis = AppUtils2.getTimeZoneOffset();
					// The send time is shifted by the local time zone offset before saving.
					long msgTime = timeSend2 + timezoneOffsetMillis;
					boolean res = kidNotificationBuilder.saveNotification(3,
							msgTime, jMessageData.toString());
					// The system notification is shown only when saving the report succeeded; the
					// break then reaches the final check, which returns because no title was set.
					if (res) {
						NotificationSender.sendMessageNotification(context,
								title, kidsSummary, action);
					}
				}
				break;

			default:
				// The default case takes title, text and type straight from the notification
				// object and reuses the text as HTML unescaped.
				jonNotif = JsonUtils.getJsonObject(jMessageData,
						"notification");
				if (jonNotif == null) {
					return;
				}
				msgTitle = JsonUtils.getString(jonNotif, "msg_title");
				textMessage = JsonUtils.getString(jonNotif, "msg_text");
				msgType = JsonUtils.getInt(jonNotif, "msg_type");
				htmlMessage = textMessage;
				break;
			}
			// This is the common gate for the notification-building actions: a title, a text and a
			// type of at least 1 are required.
			if (msgTitle == null || msgType < 1 || textMessage == null) {
				return;
			}
			deviceId = AppUtils.getOrCreateDeviceId(context);
			// dev_timestamp maps device ids to seconds, which are converted to milliseconds; for
			// example, 1200 becomes 1200000, and a missing entry gives 0.
			long timestamp = JsonUtils.getLongOr(
					JsonUtils.getJsonObject(jMessageData, "dev_timestamp"),
					deviceId, 0) * 1000;
			final String platform = JsonUtils
					.getString(jMessageData, "platform");
			if (htmlMessage != null) {
				NotificationStore.saveNotification(context, platform, msgTitle,
						htmlMessage, msgType, timestamp);
			}
			// The message is stored regardless of criticality; only critical messages for this
			// device also raise a system notification.
			if (isCritical(jMessageData, deviceId)) {
				NotificationSender.sendMessageNotification(context, msgTitle,
						textMessage, action);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public void onNewToken(String newToken) {
		super.onNewToken(newToken);

		// A refreshed token is saved and forwarded through saveToken, which does nothing if
		// onCreate has not set the context.
		saveToken(newToken);
		AppLog.logDebug("app11", "FcmService onNewToken !");
	}
}
