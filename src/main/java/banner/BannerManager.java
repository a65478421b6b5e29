package banner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

import net.zalrifen.games.app.MainActivity;

/**
 * "Result on return" registry: a request made before leaving the app (for example to the store) is
 * answered with its code when the activity resumes.
 */
public class BannerManager {

    public interface BannerCallback {
        void onResult(int resultCode);
    }

    private static class Request {
        final WeakReference<MainActivity> activityRef;
        final int code;
        final BannerCallback callback;

        Request(WeakReference<MainActivity> activityRef, int code, BannerCallback callback) {
            this.activityRef = activityRef;
            this.code = code;
            this.callback = callback;
        }
    }

    private final List<Request> pending = new ArrayList<>();

    public void request(WeakReference<MainActivity> activityRef, int code, BannerCallback callback) {
        pending.add(new Request(activityRef, code, callback));
    }

    /**
     * Each pending request is answered once, on the first resume after it was made; requests whose
     * activity is gone are dropped.
     */
    public void resume() {
        List<Request> requests = new ArrayList<>(pending);
        pending.clear();
        for (Request r : requests) {
            try {
                if (r.activityRef.get() != null)
                    r.callback.onResult(r.code);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
