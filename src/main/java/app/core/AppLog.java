/*
 * Records errors as rows in the app's errors table through DatabaseHelper, and offers
 * tag-and-message log methods whose bodies are empty, so calls to them have no effect.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.zalrifen.games.db.DataBaseProvider;

import app.database.DatabaseHelper;

public class AppLog {

    /**
     * Builds one row with err_exception holding the full stack trace text and err_id holding the
     * id, each only when present; with both null nothing happens. For example, an id with a null
     * throwable gives a row with only err_id. Any exception while building or inserting the row is
     * caught and dropped, so this never throws to the caller.
     */
    public static void saveErrorLog(Context context, String errId, Throwable throwable) {
        if (throwable != null || errId != null) {
            String stackTrace = null;// 异常的栈

            try {
                if (throwable != null) {
                    stackTrace = Log.getStackTraceString(throwable);
                }

                ContentValues vals = new ContentValues();
                if (stackTrace != null) {
                    vals.put("err_exception", stackTrace);
                }

                if (errId != null) {
                    logDebug("app12", "saveAndPrintStackTrace - ErrorId = " + errId);
                    vals.put("err_id", errId);
                }

                if (vals.size() > 0) {
                    DatabaseHelper.insertRow(context, DataBaseProvider.errorsUri, vals);
                }
            } catch (Exception e) {

            }
        }
    }

    public static void logInfo(String tag, String message) { // 信息
    }

    public static void logException(Throwable throwable) {
    }

    public static void logError(String tag, String message) { // 错误
    }

    public static void logWarning(String tag, String message) { // 警告
    }

    public static void logDebug(String tag, String message) { // 调试
    }

    public static void logVerbose(String tag,  String message) { // 详细
    }
}
