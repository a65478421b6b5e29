/*
 * Produces a device id and hands it to the subclass through onDeviceIdReady. The constructor calls
 * loadDeviceId at once, which reuses the id saved in preferences or else builds one from the
 * advertising id, the Android id and build fields, hashes it with md5Hex and saves it to both
 * preferences and the config table. A saved id is delivered from inside the constructor, so
 * subclasses must be ready for the callback while still being constructed.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import app.database.DatabaseHelper;
import app.ui.AppUtils2;
import app.widget.AsyncLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public abstract class DeviceIdProvider {
    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
        loadDeviceId();
    }

    /**
     * Concatenates nine Build fields with no separator; a null field appears as the text null, and
     * any exception yields an empty string so the id can still be built.
     */
    private String buildFingerprint() {
        try {
            String s = "";

            s += Build.BOARD; // final static 常量 BOARD, 设备的底层硬件型号识别码

            s += Build.BRAND; // final static 常量 brand, 以用户可见的品牌获取有关产品/硬件的信息

            s += Build.DEVICE; // final static 常量 device, 构建的工业名称

            s += Build.DISPLAY; // final static 常量 display, 构建的字符串

            s += Build.HOST; // final static 常量 host

            s += Build.ID; //  final static 常量 id

            s += Build.MANUFACTURER; // final static 常量 MANUFACTURER

            s += Build.MODEL; // final static 常量 model 产品/硬件的最终用户可见名称

            s += Build.PRODUCT; // final static 常量 product 产品的名称

            return s;
        } catch (Exception e) {
            AppLog.logException(e);
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    private String readAndroidId(Context context) {
        try {
            // 返回一个在设备首次启动时随机生成的 64 位数字 ( 作为十六进制数字字符串返回 ), 应用签名和密钥不同, 此值也会被更改
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Treats an empty Android id like a missing one, so callers only see null or a
            // non-empty value.
            if (androidId != null && !androidId.equals("")) {
                return androidId;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    private void loadDeviceId() {
        try {
            String deviceId = AppUtils2.getStringPreference(context, "db_device_id");
            // A saved id wins, so once written the id stays the same on later launches.
            if (deviceId != null) {
                onDeviceIdReady(deviceId);
            } else {
                new AsyncLoader<String>() {
                    @Override
                    protected void onPreLoad() {
                    }

                    @Override
                    public String loadInBackground() {
                        try {
                            // 第一次取不到时, 等待 1 秒后再取一次
                            String gUUID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                            // Retries once after one second when the first lookup gives null; the
                            // second result is returned as is, even if still null. Any exception
                            // returns null.
                            if (gUUID != null) {
                                return gUUID;
                            } else {
                                Thread.sleep(1000);
                                return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                            }
                        } catch (Exception e) {
                            AppLog.logException(e);
                            return null;
                        }
                    }

                    @Override
                    public void onLoaded(String gUUID) {
                        try {
                            String androidId = readAndroidId(context);

                            String platformInfo = buildFingerprint();

                            // Combines whichever sources exist: advertising id, Android id and
                            // fingerprint when both ids exist, one id plus fingerprint when only
                            // one exists, and a random UUID alone when neither does.
                            String deviceId = gUUID == null ?
                                    ((androidId == null) ? UUID.randomUUID().toString() : (androidId + platformInfo))
                                    :
                                    ((androidId == null) ? (gUUID + platformInfo) : (gUUID + androidId + platformInfo));
                            // The stored and reported id is the md5Hex of the combined text, never
                            // the raw sources.
                            deviceId = AppUtils2.md5Hex(deviceId);

                            AppUtils2.setStringPreference(context, "db_device_id", deviceId);
                            DatabaseHelper.upsertConfig(context, "device_id", deviceId);
                            onDeviceIdReady(deviceId);
                        } catch (Exception e) {
                            AppLog.logException(e);
                            // Failures report null instead of leaving the subclass waiting for a
                            // callback.
                            onDeviceIdReady(null);
                        }
                    }

                }.execute();
            }
        } catch (Exception e) {
            AppLog.logException(e);
            onDeviceIdReady(null);
        }
    }

    public abstract void onDeviceIdReady(String deviceId);
}
