package app.sync;

import app.core.AppLog;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback of a ServerRequest. The answer is parsed as JSON; the listener (set by ServerRequest)
 * runs first on the http thread, then onSuccess. With uiLess false, onSuccess and onError run on
 * the main looper, else on the http thread. Error codes: 1 = no answer (network), 2 = http status
 * other than 2xx, 3 = answer is not JSON.
 */
public class ServerCallTask implements Callback {

    public interface Listener {
        void onResponse(JSONObject jObject);
    }

    private final boolean uiLess;
    private volatile Listener listener;

    public ServerCallTask(boolean uiLess) {
        this.uiLess = uiLess;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void onSuccess(JSONObject jObject) {
    }

    public void onError(int errorCode) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppLog.logException(e);
        deliver(() -> onError(1));
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject jObject;
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                deliver(() -> onError(2));
                return;
            }
            jObject = new JSONObject(body != null ? body.string() : "");
        } catch (Exception e) {
            AppLog.logException(e);
            deliver(() -> onError(3));
            return;
        }
        try {
            Listener l = listener;
            if (l != null) {
                l.onResponse(jObject);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        deliver(() -> onSuccess(jObject));
    }

    private void deliver(Runnable r) {
        try {
            if (uiLess) {
                r.run();
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        r.run();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
