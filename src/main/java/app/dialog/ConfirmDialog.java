package app.dialog;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.DialogConfig;
import app.core.NavItem;

import app.history.HistorySync;

import app.person.FieldUpdater;

import app.timezones.TimeZoneManager;


import net.zalrifen.games.app.R;

import app.billing.PendingPurchaseUtils;

import app.pages.PageFragment2;

import app.html.SimpleHtmlFormatter;

import app.state.AppState;

import app.oblebex.DeviceAppsSync;

import app.device.ExportDialog;

import map.LocationSync;

import app.content.DialogContent;

import app.permission.PermissionChecker;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener  {
    public AppCompatActivity activity;
    public String message, title;
    public String titleText;
    public int iconRes, action = 0;
    public boolean richText, htmlEnabled = false;
    public boolean hasPayload=false, centered=false, cancelable=false;
    public Button positiveButton, negativeButton;
    public int positiveStyle, negativeStyle, style;
    public String positiveText, negativeText;
    public boolean positiveBold, negativeBold;
    public View.OnClickListener clickListener;
    public DialogConfig config;
    public NavItem data;
    public String deviceId;

    public ConfirmDialog(AppCompatActivity activity, String message, String title, int iconRes)
    {
        super(activity, R.style.CustomDialogStyle);
        this.activity = activity;
        this.message = message;
        this.title = title;
        this.iconRes = iconRes;
        this.richText = false;
        this.titleText = null;
        dismissExisting();
    }

    public ConfirmDialog(AppCompatActivity activity, String message, String title, String titleText, int iconRes, int action, boolean richText)
    {
        super(activity, R.style.CustomDialogStyle);
        this.activity = activity;
        this.message = message;
        this.title = title;
        this.iconRes = iconRes;
        this.action = action;
        this.richText = richText;
        this.titleText = titleText;
        dismissExisting();
    }

    public ConfirmDialog(AppCompatActivity activity, DialogContent content)
    {
        super(activity, R.style.CustomDialogStyle);
        this.activity = activity;
        this.message = content.message;
        this.title = content.title;
        this.iconRes = content.iconRes;
        this.richText = content.richText;
        this.cancelable = content.cancelable;
        this.titleText = null;
        dismissExisting();
    }

    /**
     * Reuses NavItem fields under other meanings. attempts is the icon, retries the style and
     * position the action. enabled shows the negative button, visible turns on HTML, subtitle is
     * the device id and loading the cancelable flag. The item is kept because actions 409, 411,
     * 413 and 414 read it later.
     */
    public ConfirmDialog(NavItem data)
    {
        super(data.activity, R.style.CustomDialogStyle);
        this.data = data;
        this.activity = data.activity;
        this.message = data.title;
        this.title = data.label;
        this.iconRes = data.attempts;
        this.style = data.retries;
        this.action = data.fragmentIndex;
        this.hasPayload = data.enabled;
        this.htmlEnabled = data.visible;
        this.deviceId = data.subtitle;
        this.cancelable = data.loading;
        this.richText = false;
        this.titleText = null;
        dismissExisting();
    }

    /**
     * Only used for action 422. It replaces this dialog as click listener with clickListener, so
     * onClick, the built-in actions, the hooks and the automatic dismiss no longer run for these
     * buttons. A null clickListener leaves them doing nothing.
     */
    private void setupButtons()
    {
        try
        {
            positiveButton.setOnClickListener(clickListener);
            negativeButton.setOnClickListener(clickListener);
            findViewById(R.id.dialog_edit_text_layout).setVisibility(View.GONE);
            setButtonText(positiveButton, this.positiveText, this.positiveBold);
            setButtonText(negativeButton, this.negativeText, this.negativeBold);
            bindText();

            if(iconRes > 0)
                ((TextView) findViewById(R.id.dialog_title_id)).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

            negativeButton.setVisibility(hasPayload ? View.VISIBLE : View.GONE);

            // Style 1 is green with white text and 2 is white with black. Any other value keeps
            // what onCreate applied.
            switch (this.positiveStyle)
            {
                case 1: {
                    positiveButton.setBackgroundResource(R.drawable.button_dialog_green);
                    positiveButton.setTextColor(Color.WHITE);
                } break;

                case 2 : {
                    positiveButton.setBackgroundResource(R.drawable.button_dialog_white);
                    positiveButton.setTextColor(Color.BLACK);
                } break;
            }

            // Unlike the positive switch, any other value still resets the negative button to the
            // white2 look, overriding style 1 from onCreate.
            switch (this.negativeStyle)
            {
                case 1: {
                    negativeButton.setBackgroundResource(R.drawable.button_dialog_green);
                    negativeButton.setTextColor(Color.WHITE);
                } break;

                case 2 : {
                    negativeButton.setBackgroundResource(R.drawable.button_dialog_white);
                    negativeButton.setTextColor(Color.BLACK);
                } break;

                default: {
                    negativeButton.setBackgroundResource(R.drawable.button_dialog_white2);
                    negativeButton.setTextColor(Color.BLACK);
                } break;
            }

            setCancelable(cancelable);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Closes the dialog tracked by ViewUtils and the one in AppState.currentDialog. Every
     * constructor calls this, so merely creating a dialog closes any other one, even if this
     * dialog is never shown.
     */
    private void dismissExisting()
    {
        ViewUtils.dismissDialog();

        if (AppState.currentDialog != null)
            AppState.currentDialog.dismiss();
    }

    private static void togglePasswordVisibility(EditText editText, CheckBox visCheckBox, View view)
    {
        ViewUtils.togglePasswordVisibility(new EditText[] {editText}, visCheckBox, true);
    }

    /**
     * Goes back for the sync-related actions and hides the keyboard for the two input actions.
     * Other codes do nothing before onNegativeClick.
     */
    private void handleNegativeAction()
    {
        try
        {
            switch (this.action) {
                case 304:
                case 313:
                case 412:
                case 418:
                case 420: {
                    ViewUtils.onBackNavigate(activity, true);
                } break;

                case 413:
                case 414: {
                    AppUtils2.hideKeyboardIfEditing(activity);
                } break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Runs before onPositiveClick. Any exception, such as data being null for 409, 411, 413 or 414
     * when the NavItem constructor was not used, is logged and not thrown.
     */
    private void handlePositiveAction() {
        try
        {
            switch (this.action)
            {
                case 310: {
                    ViewUtils.onBackNavigate(activity, true);
                } break;

                // The sync actions 304, 313, 412, 418 and 420 share one rule. They sync only when
                // the negative button was shown (hasPayload) and a device id is known. Otherwise
                // they go back, as the negative button does for the same codes.
                case 304: {
                    if (!hasPayload)
                    {
                        ViewUtils.onBackNavigate(activity, true);
                    }
                    else
                    {
                        if(deviceId == null)
                            ViewUtils.onBackNavigate(activity, true);
                        else
                            DeviceAppsSync.syncApps(activity, deviceId);
                    }
                } break;

                case 420: {
                    if (!hasPayload)
                    {
                        ViewUtils.onBackNavigate(activity, true);
                    }
                    else
                    {
                        if(deviceId == null)
                            ViewUtils.onBackNavigate(activity, true);
                        else
                            HistorySync.syncHistory(activity, deviceId);
                    }
                } break;

                case 418: {
                    AppLog.logDebug("app16", "device_id(1111) = " + deviceId);
                    if (!hasPayload)
                    {
                        ViewUtils.onBackNavigate(activity, true);
                    }
                    else
                    {
                        if(deviceId == null)
                            ViewUtils.onBackNavigate(activity, true);
                        else
                            LocationSync.syncLocation(activity, deviceId);
                    }
                } break;

                case 412: {
                    if (!hasPayload)
                    {
                        ViewUtils.onBackNavigate(activity, true);
                    }
                    else
                    {
                        if(deviceId == null)
                            ViewUtils.onBackNavigate(activity, true);
                        else
                            app.webblock.ExportDialog.syncBlockSites(activity, deviceId);
                    }
                } break;

                case 313: {
                    if (!hasPayload)
                    {
                        ViewUtils.onBackNavigate(activity, true);
                    }
                    else
                    {
                        if(deviceId == null)
                            ViewUtils.onBackNavigate(activity, true);
                        else
                            TimeZoneManager.syncTimezones(activity, deviceId);
                    }
                } break;

                case 303: {
                    ExportDialog.syncDevices(activity, true);
                } break;

                case 421: {
                    PermissionChecker.check(activity);
                } break;

                case 423: {
                    AppUtils.openDrawer(activity);
                } break;

                case 415: {
                    AppUtils2.openMarketForApp(activity);
                } break;

                case 416: {
                    new PageFragment2().dismissMatchingContainerInstances(activity, "fragment_fb_share");
                } break;

                case 408: {
                    new PageFragment2().dismissMatchingContainerInstances(activity, "fragment_vote");
                } break;

                // Navigates back only when the activity is on the checkout page; otherwise the
                // click just closes the dialog.
                case 314: {
                    if (PendingPurchaseUtils.isCheckoutPage(activity))
                        ViewUtils.onBackNavigate(activity, true);
                } break;

                case 409: {
                    data.view.setEnabled(true);
                } break;

                case 411: {
                    FieldUpdater.update(activity, ((EditText) findViewById(R.id.dialog_edit_text)),
                            data.iconUrl, data.view);
                } break;

                // Both callback and listener are required. When either is null the entered text is
                // dropped and only the keyboard is hidden.
                case 413: {
                    AppUtils2.hideKeyboardIfEditing(activity);
                    if (data.callback != null && data.listener != null)
                    {
                        data.callback.editFromInput(((EditText) findViewById(R.id.dialog_edit_text)),
                                data.listener);
                    }
                } break;

                // Unlike 413, only the callback is needed here.
                case 414:
                {
                    AppUtils2.hideKeyboardIfEditing(activity);
                    if (data.callback != null)
                        data.callback.addFromInput(((EditText) findViewById(R.id.dialog_edit_text)));
                } break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * A null text keeps the current text, from the layout or from data.url. Bold is one span over
     * the whole string.
     */
    private void setButtonText(Button button, String text, boolean bold)
    {
        if (text == null)
            return;

        try
        {
            if (bold)
            {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                        0, spannableString.length(), 0);
                button.setText(spannableString);
            } else
                button.setText(text);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * richText takes precedence over htmlEnabled, and both make links in the message clickable.
     * centered has an effect only when a message is set.
     */
    @SuppressLint("RtlHardcoded")
    private void bindText()
    {
        try
        {
            if(this.title != null)
                ((TextView) findViewById(R.id.dialog_title_id)).setText(this.title);

            if(this.message != null)
            {
                TextView textView = findViewById(R.id.dialog_text_id);

                if (centered)
                    textView.setGravity(Gravity.CENTER);

                if (richText) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(new SimpleHtmlFormatter(this.message, 0.3f).build());
                } else if (htmlEnabled){
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(AppUtils.htmlToSpannedNoContext(this.message));
                } else
                    textView.setText(this.message);
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Widens the dialog root to 90% of the display width, truncated. For example, 1080 px gives
     * 972 px and 1001 px gives 900 px.
     */
    private void sizeDialogWidth()
    {
        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayWidth = displayMetrics.widthPixels;
            int dialogWindowWidth = (int) (displayWidth * 0.9);
            findViewById(R.id.dialog_view_id).getLayoutParams().width = dialogWindowWidth;
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Input for action 414. Characters stay visible, and the message area is made INVISIBLE rather
     * than GONE, so it keeps its space.
     */
    private void setupPasswordField()
    {
        try
        {
            EditText editText = findViewById(R.id.dialog_edit_text);
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText.requestFocus();

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(100);
            // setFilters replaces any filters from the layout, leaving only the 100-character cap.
            editText.setFilters(FilterArray);
            findViewById(R.id.security_show_hide_pass).setVisibility(View.GONE);
            findViewById(R.id.dialog_text_layout_id).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Input for action 413, prefilled with data.hint and with the cursor at its end. A null hint
     * throws at value.length(), and the filter and visibility steps after it are skipped.
     */
    private void setupEditTextWithValue()
    {
        try
        {
            String value = this.data.hint;
            EditText editText = findViewById(R.id.dialog_edit_text);
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText.requestFocus();
            editText.setText(value);
            editText.setSelection(value.length());

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(100);
            editText.setFilters(FilterArray);
            findViewById(R.id.security_show_hide_pass).setVisibility(View.GONE);
            findViewById(R.id.dialog_text_layout_id).setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Input for action 411, the only action that makes the edit layout visible explicitly. Its
     * show/hide checkbox stays visible here, unlike in 413 and 414.
     */
    private void setupEditText()
    {
        try
        {
            EditText editText = findViewById(R.id.dialog_edit_text);
            ViewUtils.setupClearableEditText(activity, editText, R.color.bGray, null, false);
            findViewById(R.id.dialog_edit_text_layout).setVisibility(View.VISIBLE);
            CheckBox mShowHidePass = findViewById(R.id.security_show_hide_pass);
            mShowHidePass.setOnClickListener(v -> togglePasswordVisibility(editText, mShowHidePass, v));
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Returns this so the call can chain onto construction.
     */
    public ConfirmDialog showDialog()
    {
        show();
        return this;
    }

    /**
     * Dismisses first, then runs the built-in action, then the subclass hook.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            this.dismiss();
            switch (view.getId()) {
                case R.id.dialog_button_positive: {
                    AppLog.logWarning("app12", "Button Positive !");
                    handlePositiveAction();
                    onPositiveClick();
                }
                break;

                case R.id.dialog_button_negative: {
                    AppLog.logWarning("app12", "Button Negative !");
                    handleNegativeAction();
                    onNegativeClick();
                }
                break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Must come first, because every findViewById below and in the setup helpers depends
            // on it.
            setContentView(R.layout.custom_dialog);
            positiveButton = findViewById(R.id.dialog_button_positive);
            negativeButton = findViewById(R.id.dialog_button_negative);
            View dialogTitleHolder = findViewById(R.id.dialog_title_layout_id);
            // The separate header row shows only when titleText is set, which only the
            // seven-argument constructor can do.
            if(this.titleText == null)
                dialogTitleHolder.setVisibility(View.GONE);
            else
            {
                dialogTitleHolder.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.dialog_title_text_id)).setText(this.titleText);
            }
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
            // A non-null data.url becomes the negative button text in its own case. setupButtons
            // can still replace it with a non-null negativeText.
            if(this.data != null && this.data.url != null)
            {
                negativeButton.setText(this.data.url);
                negativeButton.setAllCaps(false);
            }
            sizeDialogWidth();

            bindText();

            // Zero or negative means no icon; otherwise the icon is drawn left of the title.
            if(iconRes > 0)
                ((TextView) findViewById(R.id.dialog_title_id)).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

            // hasPayload alone decides whether the negative button exists; without it the dialog
            // has a single button.
            negativeButton.setVisibility(hasPayload ? View.VISIBLE : View.GONE);

            // Style 1 turns both buttons white with black text. For action 422, setupButtons runs
            // later and its styles win.
            if (style == 1) {
                positiveButton.setBackgroundResource(R.drawable.button_dialog_white);
                positiveButton.setTextColor(Color.BLACK);
                negativeButton.setBackgroundResource(R.drawable.button_dialog_white);
                negativeButton.setTextColor(Color.BLACK);
            }

            // cancelable defaults to false, so back presses and outside taps do not close the
            // dialog unless a constructor set it.
            setCancelable(cancelable);

            // Picks the input layout for the action; every other code hides the edit area.
            switch (this.action)
            {
                case 414: {
                    setupPasswordField();
                } break;

                case 413: {
                    setupEditTextWithValue();
                } break;

                case 422: {
                    setupButtons();
                } break;

                case 411: {
                    setupEditText();
                } break;

                default: {
                    findViewById(R.id.dialog_edit_text_layout).setVisibility(View.GONE);
                } break;
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * Hooks for subclasses, called after dismiss and the built-in action; empty by default.
     */
    public void onNegativeClick() { }

    public void onPositiveClick() { }
}
