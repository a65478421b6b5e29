/*
 * Static form of the rename dialog: builds a titled, prefilled 35-character field inside a #f1f1f1
 * panel and shows it in an AlertDialog. Instead of a callback, the OK button gets a listener from
 * AppUtils.createDialogClickListener, which receives the activity, the caller's action code and
 * the content layout. The field is tagged with AppState.viewIds[5], so it can be found from that
 * layout. On failure the builders log and return null, and showNameDialog then shows nothing.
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

public class NameDialog {

    public static void showNameDialog(AppCompatActivity activity, String currentName, int action) {
        try {
            // The cast holds because buildNameContent returns either the LinearLayout made by
            // createLayout or null.
            LinearLayout content = (LinearLayout) buildNameContent(activity, currentName);
            if (content == null) return;
            content.setPadding(30, 30, 30, 30);
            content.setGravity(Gravity.CENTER_VERTICAL);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(content);
            builder.setCancelable(true);
            // action is passed through unchanged; it is not interpreted here.
            builder.setPositiveButton(android.R.string.ok, AppUtils.createDialogClickListener(activity, action, content));
            builder.setNegativeButton(android.R.string.cancel, null);
            Dialog dialog = builder.create();
            // Only the back key or the buttons close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cnd-1000", e);
        }
    }

    private static TextView createTitleView(Context context){
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0,0,0,AppUtils.dipToPx(10));
        title.setText(R.string.change_name);
        return title;
    }

    public static EditText createInputField(Activity activity) {
        try {
            float scale = AppUtils2.getScreenScale(activity);

            EditText input = new EditText(activity);
            // The same 35-character limit as the rename field in NameChangeDialog.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
            input.setBackground(ViewUtils.createRoundedBackground(activity));

            int pad10 = AppUtils.dipToPx(10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Height is 26 scaled units, for example 52 pixels at scale 2.0, with a bottom margin
            // of 5 units.
            lp.height = (int) (26 * scale);
            lp.setMargins(0, 0, 0, (int)(5*scale));
            input.setLayoutParams(lp);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            input.setPadding(pad10, 0, pad10, 0);

            ViewUtils.setupClearableEditText(activity, input, R.color.aGray, null, false);

            return input;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cnd-1002", e);
            return null;
        }
    }

    public static View buildNameContent(AppCompatActivity activity, String currentName) {
        try {
            // A null field means creation failed and was already logged under cnd-1002.
            View nameInput = createInputField(activity);
            if (nameInput == null) return null;

            ((EditText) nameInput).setText(currentName);
            
            LinearLayout.LayoutParams fillParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout dialogContent =
                    ViewUtils.createLayout(activity, true, fillParams, "#f1f1f1", 0, 0);

            LinearLayout  inputContainer =
                    ViewUtils.createLayout(activity, true, fillParams, null, 0, 0);

            // If either layout could not be made, no partial content is returned.
            if (dialogContent == null || inputContainer == null) return null;

            inputContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            inputContainer.addView(createTitleView(activity));
            inputContainer.addView(nameInput);
            dialogContent.addView(inputContainer);

            // This is the same id NameChangeDialog uses, so a listener that looks up viewIds[5] in
            // the content finds this field.
            nameInput.setId(AppState.viewIds[5]);
            return dialogContent;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cnd-1001", e);
            return null;
        }
    }
}
