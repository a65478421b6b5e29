/*
 * Shows a password prompt: a title rendered from an HTML string resource sits above a 25-character
 * field inside an AlertDialog. The OK button is wired through AppUtils.createDialogClickListener
 * with a fixed action code and the content layout. buildPassContent assembles the title and field
 * in nested layouts and tags the field with AppState.viewIds[6] so the listener can find it.
 * Failures in any builder are logged with a pssd code and result in no dialog.
 */
package app.ui.dialog;

import app.core.AppLog;
import app.ui.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ViewUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalrifen.games.app.R;

public class PassDialog {

    public static void showPassDialog(AppCompatActivity activity) {
        try {
            // The title text comes from this string resource id, which buildPassContent forwards
            // to createTitleView.
            LinearLayout content = (LinearLayout) buildPassContent(activity, R.string.please_enter_pass);
            if (content == null) return;
            // Raw-pixel padding and vertical centering match the other input dialogs.
            content.setPadding(30, 30, 30, 30);
            content.setGravity(Gravity.CENTER_VERTICAL);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);

            builder.setView(content);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    android.R.string.ok,
                    // 306: action code handed to the confirm listener
                    AppUtils.createDialogClickListener(activity, 306, content)
            );
            builder.setNegativeButton(
                    android.R.string.cancel,
                    null
            );

            Dialog dialog = builder.create();
            // Touches outside the dialog are ignored; the back key still cancels because the
            // dialog is cancelable.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "pssd-1000", e);
        }
    }

    private static TextView createTitleView(Context context,int text){
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0,0,0,AppUtils.dipToPx(10));
        // The resource string is parsed as HTML so that markup in it shows as styled text; unlike
        // the other titles, no gravity is set.
        title.setText(AppUtils.htmlToSpannedNoContext(context.getString(text)));
        return title;
    }

    public static EditText createInputField(Activity activity) {
        try {
            float scale = AppUtils2.getScreenScale(activity);

            EditText input = new EditText(activity);
            // Passwords are limited to 25 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
            input.setBackground(ViewUtils.createRoundedBackground(activity));

            int pad10 = AppUtils.dipToPx(10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Only the height is scaled: 26 units, or 52 pixels at scale 2.0.
            lp.height = (int) (26 * scale);
            lp.setMargins(0, 0, 0, (int)(5*scale));
            input.setLayoutParams(lp);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            input.setPadding(pad10, 0, pad10, 0);

            ViewUtils.setupClearableEditText(activity, input, R.color.aGray, null, false);

            return input;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "pssd-1002", e);
            return null;
        }
    }

    public static View buildPassContent(AppCompatActivity activity, int t) {
        try {
            // The field is created first but null-checked together with the layouts, so nothing is
            // assembled if any of the three failed.
            View nameInput = createInputField(activity);

            LinearLayout.LayoutParams fillParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout dialogContent =
                    ViewUtils.createLayout(activity, true, fillParams, "#f1f1f1", 0, 0);

            LinearLayout  inputContainer =
                    ViewUtils.createLayout(activity, true, fillParams, null, 0, 0);

            if (dialogContent == null || inputContainer == null || nameInput == null) return null;

            inputContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            inputContainer.addView(createTitleView(activity,t));
            inputContainer.addView(nameInput);
            dialogContent.addView(inputContainer);

            // viewIds[6] keeps this field apart from the name field, which uses viewIds[5].
            nameInput.setId(AppState.viewIds[6]);
            return dialogContent;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "pssd-1001", e);
            return null;
        }
    }
}
