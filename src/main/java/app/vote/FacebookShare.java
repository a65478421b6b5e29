/*
 * Runs one link share through the Facebook share dialog as soon as it is constructed, and reports
 * the outcome through two abstract hooks that a subclass supplies. startShare shows a loading
 * dialog, registers a callback on a new CallbackManager and shows a link to the app's own Play
 * Store listing. A cancel or error from the SDK, a dialog that cannot show, a timeout while
 * MainActivity is started, or a setup exception each end in fail; an SDK success ends in
 * onShareDone. Both outcomes cancel the six-second timer first, so it cannot report a failure
 * afterwards.
 */
package app.vote;

import android.net.Uri;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.ui.ViewUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import net.zalrifen.games.app.MainActivity;

public abstract class FacebookShare {

    /**
     * Receives a message id and a flag naming the path that failed; fail passes both on unchanged.
     */
    public abstract void onFailure(int msgId, int msgFlag);

    public abstract void onShareDone();

    private final AppCompatActivity activity;
    private CountDownTimer timer;
    /**
     * Only fail sets this; the success path leaves it false.
     */
    private boolean done = false;

    /**
     * Creating the object is enough to start the share; the hooks are called later from SDK
     * callbacks or the timer.
     */
    public FacebookShare(AppCompatActivity activity) {
        this.activity = activity;
        startShare();
    }

    private void fail(int msgId, int msgFlag) {
        done = true;
        cancelTimer();
        this.onFailure(msgId, msgFlag);
        AppLog.logDebug("app11", "FacebookShare error id = " + msgFlag);
    }

    private void onSuccess() {
        cancelTimer();
        this.onShareDone();
    }

    /**
     * Clearing the field after cancel makes a second call do nothing.
     */
    private void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            this.fail(1, 2007);
        }
    }

    private void startShare() {
        try {
            ViewUtils.showLoadingDialog(activity);
            CallbackManager callbackManager = CallbackManager.Factory.create();

            FacebookDialogBase shareDialog = new ShareDialog(activity);

            FacebookCallback<Sharer.Result> callback = new FacebookCallback<>() {
                @Override
                public void onCancel() {
                    AppLog.logWarning("app11", "actionFbShare onCancel");
                    fail(17, 2001);
                }

                @Override
                public void onError(FacebookException error) {
                    if (error != null) {
                        AppLog.logDebug("app12", "FB error: " + error.getMessage());
                        error.printStackTrace();
                    }
                    fail(1, 2002);
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    FacebookShare.this.onSuccess();
                }
            };

            shareDialog.registerCallback(callbackManager, callback);
            String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

            // When the dialog cannot show link content, nothing is displayed, no timer starts and
            // the failure is reported at once.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
                shareDialog.show(linkContent);

                // If the app is still in the foreground when the timer ends, the share is treated as failed
                timer = new CountDownTimer(6000, 6000) {
                    // The interval equals the total time, so only onFinish does any work.
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        // The loading dialog is dismissed on timeout whether or not the share then
                        // counts as failed.
                        ViewUtils.dismissDialog();
                        if (MainActivity.isStarted)
                            fail(18, 2003);
                    }
                };
                timer.start();
            } else {
                this.fail(18, 2005);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            this.fail(1, 2006);
        }
    }
}
