/*
 * Sends HTTP requests from BackgroundTask threads through one shared OkHttpClient. The URL-only
 * constructor issues a plain GET. The form constructor first adds user, version, language, device
 * and vote fields, plus a pending FCM token, to params. It then builds the URL with
 * ParentApiHelper and POSTs the form. Before posting, it sets a listener on the ServerCallTask so
 * a parsed JSON reply reaches onResponse. onResponse stores version, vote, token and language
 * state, then runs payment sync for the request type. tokenPending and deviceLang carry what was
 * sent into that reply handling.
 */
package app.sync;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.fcm.FcmRegistrar;
import app.ui.AppUtils2;
import app.ui.AppUtils;
import app.ui.JsonUtils;
import app.ui.ParentApiHelper;
import app.vote.VoteManager;
import app.billing.PaymentSync;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// Wrapper class for making http requests to server.
public class ServerRequest  {

    /**
     * Created lazily by initClient on the first send and then reused by every instance, so all
     * requests share its connection settings.
     */
    private static OkHttpClient httpClient;
    private String url;
    private Map<String, String> params;
    private Context context;
    private final ServerCallTask callback;
    /**
     * Set only by checkFcmToken, when the token is added to params. applyVersionUpdates marks the
     * token exported only if this request actually carried it.
     */
    private boolean tokenPending = false;
    /**
     * Holds a language only when it was sent as new_device_lang. Otherwise it stays null and
     * applyVersionUpdates skips saving the language.
     */
    private String deviceLang;

    /**
     * No context, params or listener are set on this path, so the callback gets OkHttp's result
     * directly and onResponse is never reached.
     */
    public ServerRequest(String url, ServerCallTask callback) {
        this.callback = callback;
        sendAsync(url);
    }

    /**
     * addDeviceParams and checkFcmToken call put on params, so the caller's map must accept
     * writes. The request starts at once on a pool thread.
     */
    public ServerRequest(Context context, String url, Map<String, String> params, ServerCallTask callback) {

        this.context = context;
        this.callback = callback;
        this.url = url;
        this.params = params;
        sendInitial();

    }

    private void send(String requestUrl) {
        try {
            if (httpClient == null) {
                initClient();
            }

            // The listener is set before enqueue, so a reply cannot arrive before the listener
            // exists.
            registerListener();

            FormBody.Builder builder = new FormBody.Builder();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null key or value are left out of the form.
                if (key != null && value != null) {
                    builder.add(key, value);
                }
            }

            FormBody formBody = builder.build();

            // enqueue returns at once. OkHttp later delivers the result to callback on its own
            // threads.
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(formBody)
                    .build();

            // Execute the request
            httpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // A failure while building or enqueuing is passed to the callback as onFailure, so the
            // caller still gets an answer.
            notifyFailure();
            AppLog.logException(e);
        }
    }

    /**
     * synchronized covers only scheduling the task. The request itself is built later on a pool
     * thread.
     */
    private synchronized void sendAsync(String url) {
        try {
            new BackgroundTask() {
                @Override
                public void runTask() {
                    try {

                        if (httpClient == null) {
                            initClient();
                        }

                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        // Execute the request
                        httpClient.newCall(request).enqueue(callback);

                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }.execute();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Order matters here: addDeviceParams and checkFcmToken must fill params before send encodes
     * them. Because everything runs on the pool thread, the config lookups happen there.
     */
    private synchronized void sendInitial() {
        try {
            new BackgroundTask() {
                @Override
                public void runTask() {

                    addDeviceParams();
                    checkFcmToken();

                    String parsedUrl = ParentApiHelper.buildUrl(url);

                    send(parsedUrl);

                    AppLog.logWarning("app12", "webUrl = " + parsedUrl);
                }
            }.execute();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Acts only when the reply has update_ok set true and params holds a non-null type. The type
     * then selects which payment sync runs.
     */
    private void handleUpdate(JSONObject jObject) {

        try {

            if (jObject != null && JsonUtils.getBoolean(jObject, "update_ok")) {

                if (!params.containsKey("type")) return;

                String type = params.get("type");

                if (type == null) return;

                switch (type) {

                    case "sync_devices":

                        String devData = JsonUtils.getString(jObject, "dev_data");

                        // A null dev_data or the value no_devices leaves last_sync_devices
                        // unchanged.
                        if (devData != null && !devData.equals("no_devices")) {
                            // The stored value is elapsed seconds plus 300. For example, 1000
                            // elapsed seconds gives "1300", five minutes ahead.
                            long lastSyncDevices = AppUtils2.getElapsedSeconds() + (60 * 5); // +5m
                            String connectVal = String.valueOf(lastSyncDevices);
                            DatabaseHelper.upsertConfig(context, "last_sync_devices", connectVal);
                        }

                        // Delayed payment processing runs whether or not the device timestamp was
                        // stored.
                        new PaymentSync(context, jObject).processPaymentsLater(params);

                        break;

                    case "sync_history":

                        new PaymentSync(context, jObject).processPayments(params);

                        break;

                    // This type does no payment work.
                    case "export_payok":

                        break;

                    case "export_rate":
                    case "export_fb_share":
                    case "check_possible_promo":


                        // The three-argument constructor also takes params. Its deviceId is used
                        // to save the initial payment date before updatePayService runs.
                        PaymentSync paymentSync = new PaymentSync(context, jObject, params);
                        paymentSync.saveInitialPaymentDate(paymentSync.deviceId);
                        paymentSync.updatePayService();


                        break;

                    // Any other type, including an unrecognised one, gets delayed payment
                    // processing.
                    default:

                        new PaymentSync(context, jObject).processPaymentsLater(params);

                }
            }

        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Only the connect timeout is set, to 6 seconds. Read and write timeouts keep OkHttp's
     * defaults.
     */
    private void initClient() {

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(6000L, TimeUnit.MILLISECONDS);

        httpClient = clientBuilder.build();
    }

    /**
     * The Call built here is never executed. It exists only because onFailure takes a Call
     * argument.
     */
    private void notifyFailure() {
        try {
            if (callback != null) {

                Request request = new Request.Builder()
                        .url("https://example.com")
                        .build();

                Call call = httpClient.newCall(request);

                callback.onFailure(call, new IOException("Request cancelled"));
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Version, vote, token and language state are stored before handleUpdate runs the
     * type-specific payment work.
     */
    private void onResponse(final JSONObject jObject) {
        callback.clearListener();
        applyVersionUpdates(jObject);
        handleUpdate(jObject);
    }

    private void registerListener() {

        try  {
            // The lambda keeps this ServerRequest reachable for as long as the callback holds the
            // listener.
            callback.setListener(jObject -> {
                ServerRequest.this.onResponse(jObject);
            });
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void applyVersionUpdates(JSONObject jObject) {
        try {

            VoteManager.parseVoteInfo(context, jObject);

            // Missing keys read as 0, and only positive values are stored, so an absent field
            // never overwrites a saved version.
            int lastVerPanterow = JsonUtils.getIntOr(jObject, "last_ver_android_panterow", 0);
            int lastVerZalrifen = JsonUtils.getIntOr(jObject, "last_android_version", 0);

            if (lastVerPanterow > 0) {
                DatabaseHelper.upsertConfig(context, "last_ver_android_panterow", String.valueOf(lastVerPanterow));
            }

            if (lastVerZalrifen > 0) {
                // The server key last_android_version is saved under the config key
                // last_ver_android_zalrifen.
                DatabaseHelper.upsertConfig(context, "last_ver_android_zalrifen", String.valueOf(lastVerZalrifen));
            }

            // Update stored app version.
            if (JsonUtils.getInt(jObject, "update_ver") == 1) {
                // Storing 38 makes later addDeviceParams calls stop sending dev_app_ver.
                AppUtils2.setStringPreference(context, "app_last_version", String.valueOf(38));
            }

            if (tokenPending && JsonUtils.getInt(jObject, "update_fcm_id") == 1) {
                // Update pending fcm_token_id after successful transfer.
                FcmRegistrar.markTokenExported(context);
            }

            // update_lang is logged whether or not it equals 1. The language is saved only when it
            // does.
            if (deviceLang != null) {

                int updateLang = JsonUtils.getInt(jObject, "update_lang");

                if (updateLang == 1) {
                    // Save new device lang after successful transfer.
                    DatabaseHelper.upsertConfig(context, "device_lang", deviceLang);
                }

                AppLog.logWarning("app12", "update_lang = " + updateLang);
                AppLog.logWarning("app12", "this.device_lang = " + deviceLang);
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void addDeviceParams() {
        try {
            // user_id is sent only for a positive id.
            int userId = AppUtils2.getUserId(context);

            if (userId > 0) {
                params.put("user_id", String.valueOf(userId));
            }

            // 38 is the current app version code.
            if (AppUtils2.getIntPreferenceLogged(context, "app_last_version") !=  38){
                // Once the stored preference equals 38, dev_app_ver is omitted. parent_app_ver
                // below is sent on every request.
                params.put("dev_app_ver", String.valueOf(38));
            }

            params.put("parent_app_ver", String.valueOf(38));

            String deviceLang = AppUtils2.getLanguageCode();

            // An empty or "unknown" language is never sent.
            if (deviceLang != null && !deviceLang.equals("") && !deviceLang.equals("unknown")) {

                String currentDeviceLang = DatabaseHelper.getConfigString(context, "device_lang");

                // The language is sent when no stored value exists or it differs. Because it is
                // stored only after the server confirms, it is resent until then.
                if (currentDeviceLang == null || (currentDeviceLang.equals(deviceLang) == false)) {

                    params.put("new_device_lang", deviceLang);
                    params.put("from_device", "parent_android");

                    this.deviceLang = deviceLang;
                }
            }

            String deviceId = AppUtils.getOrCreateDeviceId(context);

            // An empty id becomes the literal "null", so android_device_id is always present.
            if (deviceId == null || deviceId.equals("")) {
                deviceId = "null";
            }

            params.put("android_device_id", deviceId);

            String needVoteInfo = VoteManager.getNeedDataParams(context);
            if (needVoteInfo != null) params.put("need_vote_info", needVoteInfo);

        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Adds the FCM token to params only when one is stored, not yet confirmed (config_data not 1),
     * a user exists, and the type is present and not export_fcm_token. A missing or empty token
     * triggers FcmRegistrar.unregister instead.
     */
    private void checkFcmToken() {

        try {
            JSONObject jObject = DatabaseHelper.getConfig(context, "fcm_token");

            if (jObject == null) {
                // fcm token does not exist
                FcmRegistrar.unregister(context);
                return;
            }

            int configData = JsonUtils.getInt(jObject, "config_data");
            String fcmTokenId = JsonUtils.getString(jObject, "config_value");

            // The string "null" is treated the same as a missing token.
            if (fcmTokenId == null || fcmTokenId.equals("null") || fcmTokenId.equals("")) {
                // fcm token does not exist
                FcmRegistrar.unregister(context);
                return;
            }

            if (configData == 1) {
                return; // fcm token was successfully transferred
            }

            int userId = AppUtils2.getUserId(context);

            if (userId < 1) {
                return; // user does not exist
            }

            if (!params.containsKey("type")) {
                return;
            }

            // app has not been registered yet (fcm token has pending state).

            String type = params.get("type");
            if (type == null) {
                return;
            }

            if (type.equals("export_fcm_token")) {
                return; // request already exports the fcm token
            }

            // Set together with the params below so the reply can confirm this token.
            tokenPending = true;

            params.put("fcm_token_id", fcmTokenId);
            params.put("fcm_from", "parent_android");

        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
