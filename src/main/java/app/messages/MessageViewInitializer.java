/*
 * Starts a NotifSettingsTask for the given activity and view as soon as an instance is built, and
 * logs any failure to start it.
 */
package app.messages;

import android.view.View;

import app.core.AppLog;
import app.notif.NotifSettingsTask;

import androidx.appcompat.app.AppCompatActivity;

public class MessageViewInitializer {
    private final AppCompatActivity activity;
    private final View view;

    public MessageViewInitializer(AppCompatActivity activity, View view) {
        this.activity = activity;
        this.view = view;

        // The task starts from the constructor, so creating an instance is enough to run it.
        setupView();
    }

    private void setupView() {
        try {
            new NotifSettingsTask(activity, view, false).start();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
