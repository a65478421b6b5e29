/*
 * Shows a rename dialog with a prefilled text field as soon as an instance is constructed, and
 * hands the field to the subclass when OK is pressed. The constructor stores the activity and
 * name, then calls showDialog, which builds the content through buildContent and createInputField
 * and wires the positive button to onConfirm. onConfirm finds the field by AppState.viewIds[5],
 * the id buildContent assigns, and passes it to onNameEntered. Because the dialog is built from
 * the constructor, a subclass override of the public builder methods runs before that subclass's
 * own fields are set.
 */
package app.ui.dialog;

import app.core.AppLog;
import app.ui.AppState;
import app.ui.AppUtils;
import app.ui.ViewUtils;
import app.ui.AppUtils2;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalrifen.games.app.R;

public abstract class NameChangeDialog {

    private final AppCompatActivity activity;
    private final String currentName;

    public NameChangeDialog(AppCompatActivity activity, String currentName) {
        this.activity = activity;
        this.currentName = currentName;
        // Creating an instance is enough to display the dialog; there is no separate show call.
        showDialog();
    }

    /* ---------------- Callback ---------------- */

    /**
     * Called when the dialog OK button is clicked, passing the name input field.
     *
     * @param nameInput the input field containing the new name
     */
    public abstract void onNameEntered(EditText nameInput);

    /* ---------------- UI construction ---------------- */

    private void showDialog() {
        try {
            LinearLayout content = (LinearLayout) buildContent(activity, currentName);
            if (content == null) return;

            // These padding values are raw pixels and are not scaled like the field sizes.
            content.setPadding(30, 30, 30, 30);
            content.setGravity(Gravity.CENTER_VERTICAL);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);

            builder.setView(content);
            builder.setCancelable(true);
            // The lambda captures the content layout, so the click handler can look up the field
            // inside it later.
            builder.setPositiveButton(
                    android.R.string.ok,
                    (dialog, id) -> onConfirm(content, dialog, id)
            );
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(
                    android.R.string.cancel,
                    null
            );

            Dialog dialog = builder.create();
            // Touches outside the dialog are ignored, but setCancelable(true) still lets the back
            // key cancel it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onConfirm(LinearLayout content, DialogInterface dialog, int which) {
        // Ignores any click other than the positive button.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }

        try {
            // Exceptions from the lookup or from the subclass callback are logged through
            // AppLog.logException instead of propagating.
            EditText nameInput = content.findViewById(AppState.viewIds[5]);
            onNameEntered(nameInput);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public EditText createInputField(Activity activity) {
        try {
            float scale = AppUtils2.getScreenScale(activity);

            EditText input = new EditText(activity);
            // Names are capped at 35 characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
            input.setBackground(ViewUtils.createRoundedBackground(activity));

            int pad10 = AppUtils.dipToPx(10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Width fills the parent and only the height is scaled: 26 units, so scale 2.0 gives
            // 52 pixels, plus a bottom margin of 5 units.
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

    public View buildContent(AppCompatActivity activity, String currentName) {
        try {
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

            if (dialogContent == null || inputContainer == null) return null;

            inputContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            inputContainer.addView(createTitleView(activity));
            inputContainer.addView(nameInput);
            dialogContent.addView(inputContainer);

            // The id is set after the field is added; onConfirm depends on this exact index.
            nameInput.setId(AppState.viewIds[5]);
            return dialogContent;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cnd-1001", e);
            return null;
        }
    }

    private TextView createTitleView(Context context){
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0,0,0,AppUtils.dipToPx(10));
        title.setText(R.string.change_name);
        return title;
    }
}
