package app.person;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.database.DatabaseHelper;
import app.ui.AppUtils2;

import net.zalrifen.games.app.R;

/**
 * The profile page (page_person): shows the account's user name and e-mail that login stored in
 * config. The server has no call that changes them, so a confirmed change (dialog 411) only gives
 * its button back.
 */
public class FieldUpdater {

    public static void setupPersonPage(AppCompatActivity activity, View rootView) {
        fill(activity, rootView);
    }

    public static void updatePerson(AppCompatActivity activity) {
        fill(activity, activity.findViewById(R.id.person_page_id));
    }

    public static void initPersonPage(AppCompatActivity activity) {
        updatePerson(activity);
    }

    public static void update(AppCompatActivity activity, EditText passwordEdit, String field, View button) {
        try {
            AppUtils2.hideKeyboardFor(activity, passwordEdit);
            if (button != null) button.setEnabled(true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void fill(Activity activity, View rootView) {
        try {
            if (rootView == null) return;
            TextView nameView = rootView.findViewById(R.id.person_name_id);
            TextView emailView = rootView.findViewById(R.id.person_email_id);
            nameView.setText(DatabaseHelper.getConfigString(activity, "user_name"));
            emailView.setText(DatabaseHelper.getConfigString(activity, "user_email"));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
