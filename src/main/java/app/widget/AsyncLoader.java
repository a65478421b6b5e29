package app.widget;

import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Task base: onPreExecute (onPreLoad) runs on the calling thread, doInBackground
 * (loadInBackground) on a worker thread, and onPostExecute (onLoaded) on the main thread with the
 * result. execute, start and load all start it.
 */
public abstract class AsyncLoader<T> {

    private static ExecutorService executor;

    protected void onPreExecute() {
        onPreLoad();
    }

    protected void onPreLoad() {
    }

    public T doInBackground() {
        return loadInBackground();
    }

    public T loadInBackground() {
        return null;
    }

    public void onPostExecute(T result) {
        onLoaded(result);
    }

    public void onLoaded(T result) {
    }

    public void execute() {
        try {
            onPreExecute();
            if (executor == null) executor = Executors.newCachedThreadPool();
            executor.execute(() -> {
                T result = null;
                try {
                    result = doInBackground();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                final T value = result;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        onPostExecute(value);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                });
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void start() {
        execute();
    }

    public void load() {
        execute();
    }
}
