package app.ui;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.database.DatabaseHelper;
import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import java.util.HashMap;
import java.util.Map;

import net.zalrifen.games.app.R;

import org.json.JSONObject;

public class ContactForm {

    /**
     * Null, empty, or only newlines, carriage returns, spaces and tabs count as blank. Any other
     * character counts as content.
     */
    private static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        try {
            if (s.length() == 0) return true;
            s = s.replaceAll("\n", "");
            s = s.replaceAll("\r", "");
            s = s.replace(" ", "");
            s = s.replaceAll("\t", "");
            if (s.length() == 0) return true;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    /**
     * An unreadable field counts as empty, and the same whitespace is ignored as in isBlank.
     */
    private static boolean hasText(EditText tempEdit) {
        try {
            String text = getTextOrNull(tempEdit);
            if (text == null) {
                return false;
            }
            if (text.length() == 0) {
                return false;
            }
            text = text.replaceAll("\n", "");
            text = text.replaceAll("\r", "");
            text = text.replace(" ", "");
            text = text.replaceAll("\t", "");
            if (text.length() == 0) {
                return false;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void setupContactButton(AppCompatActivity act, View contactPageTab) {
        if (act == null) {
            return;
        }

        try {
            // The button starts hidden. bindButtonVisibility shows it once the message field has
            // text.
            View btnSend = contactPageTab.findViewById(R.id.contact_page_btn_id);
            btnSend.setVisibility(View.GONE);
            btnSend.setOnClickListener(v -> onSendClicked(act, contactPageTab, v));

            EditText edEmail = contactPageTab.findViewById(R.id.cnt_user_email);
            edEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void onSendClicked(AppCompatActivity act, View contactPageTab, View btnSend) {

        sendContactMessage(act, contactPageTab, btnSend);
    }

    public static void sendContactMessage(AppCompatActivity act, View contactPageTab, View btnSend) {
        int errorStringCode = 0;
        try {
            EditText edSubject = contactPageTab.findViewById(R.id.cnt_subject_id);
            EditText edEmail = contactPageTab.findViewById(R.id.cnt_user_email);
            EditText edMessage = contactPageTab.findViewById(R.id.cnt_message_id);
            // The button is disabled against repeat sends. It is re-enabled on any validation
            // error or when the request reports back.
            btnSend.setEnabled(false);
            btnSend.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click2));

            String userEmail = getTextOrNull(edEmail);
            String emailSubject = getTextOrNull(edSubject);
            String emailMessage = getTextOrNull(edMessage);
            // A null means a field could not be read. The check order decides which error shows:
            // subject first, then email. The message body is never checked for blankness.
            if (userEmail == null || emailSubject == null || emailMessage == null) {
                errorStringCode = R.string.tech_error;
            } else if (isBlank(emailSubject)) {
                errorStringCode = R.string.error_empty_msg_subject;
            } else if (isBlank(userEmail)) {
                errorStringCode = R.string.error_empty_msg_email;
            } else if (!AppUtils2.matchesRegex(userEmail, "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")) {
                errorStringCode = R.string.invalid_email;
            } else {
                // Returns with the button still disabled. The request callbacks enable it again.
                postContactMessage(act, btnSend, new String[]{userEmail, emailSubject, emailMessage}, contactPageTab);
                return;
            }

        } catch (Exception e) {
            AppLog.logException(e);
            errorStringCode = R.string.tech_error;
        }
        // Zero means no error was recorded.
        if (errorStringCode == 0) {
            return;
        }
        btnSend.setEnabled(true);
        String errorString = act.getString(errorStringCode);
        ViewUtils.showShakeError(act, errorString, R.id.cnt_root_id, true);
    }

    /**
     * Returns null when the field is missing or unreadable; the exception is logged.
     */
    private static String getTextOrNull(EditText edText) {
        try {
            return edText.getText().toString();
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    private static void postContactMessage(AppCompatActivity act, View btnSend, String[] userData, View contactPageTab) {

        try {
            ServerCallTask cancaller = new ServerCallTask(false) {
                @Override
                public void onSuccess(JSONObject respData) {
                    ViewUtils.dismissDialog();
                    btnSend.setEnabled(true);
                    handleSendResponse(act, respData, contactPageTab);
                }

                @Override
                public void onError(int httpCode) {
                    btnSend.setEnabled(true);
                    // "cf-1003" marks where this error was raised, like the cf-1000 and cf-1001
                    // tags below.
                    NavItem navItem = new NavItem(act, null, 0, "cf-1003");
                    navItem.loading = false;
                    navItem.enabled = false;
                    AppUtils.applyErrorMessage(httpCode, navItem);
                }
            };
            // The loading dialog appears before the request starts and is dismissed in onSuccess.
            ViewUtils.showLoadingDialog(act, true, false, false);
            String userEmail = userData[0];
            String emailSubject = userData[1];
            String emailMessage = userData[2];
            String userId = AppUtils2.getStringPreference(act, "db_user_id");
            Map<String, String> extraParams = new HashMap<>();
            extraParams.put("type", "send_message");
            extraParams.put("user_id", userId);
            extraParams.put("user_email", userEmail);
            extraParams.put("email_subject", emailSubject);
            extraParams.put("email_message", emailMessage);
            // The response arrives through the onSuccess and onError callbacks above.
            new ServerRequest(act, "/app_php/getdata_clientapp.php", extraParams, cancaller);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void handleSendResponse(AppCompatActivity act, JSONObject resp, View contactPageTab) {

        try {

            // update_ok must be true before invalid_email is considered.
            if (!JsonUtils.getBoolean(resp, "update_ok")) {
                showErrorDialog(act, R.string.tech_error, "cf-1000");
                return;
            }

            if (JsonUtils.getBoolean(resp, "invalid_email")) {
                showErrorDialog(act, R.string.invalid_email, "cf-1001");
                return;
            }

            String successMsg = act.getString(R.string.successful_send_message);
            NavItem navItem = new NavItem(act, successMsg, 0);
            navItem.loading = false;
            navItem.retries = 1;
            navItem.visible = false;
            ViewUtils.showMessageDialog(act, navItem, R.drawable.ic_baseline_info_24_blue);

            EditText edEmail = contactPageTab.findViewById(R.id.cnt_user_email);
            EditText edSubj = contactPageTab.findViewById(R.id.cnt_subject_id);
            EditText edMsg = contactPageTab.findViewById(R.id.cnt_message_id);

            // The email stays filled so another message can be sent; only subject and message are
            // cleared.
            edSubj.setText("");
            edMsg.setText("");
            ViewUtils.refocusFields(new EditText[]{edSubj, edMsg, edEmail});

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void showErrorDialog(AppCompatActivity act, int errStr, String errPointer) {

        try {
            String errorString = act.getString(errStr);
            NavItem errNavItem = new NavItem(act, errorString, 0, "");
            errNavItem.loading = false;
            errNavItem.retries = 1;
            errNavItem.tag = errPointer;
            ViewUtils.showErrorInfo(errNavItem);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void initContactPage(AppCompatActivity act) {
        try {
            View btnSend = act.findViewById(R.id.contact_page_btn_id);
            EditText edMessage = act.findViewById(R.id.cnt_message_id);
            EditText edEmail = act.findViewById(R.id.cnt_user_email);
            final EditText edMessageFinal = edMessage;

            btnSend.setEnabled(true);

            // The stored email is filled in only when the field is empty, so typed text is kept.
            if (edEmail.getText().length() == 0) {
                String userEmail = DatabaseHelper.getConfigString(act, "user_email");
                if (userEmail != null) {
                    edEmail.setText(userEmail);
                }
            }

            bindButtonVisibility(btnSend, edMessageFinal);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private static void bindButtonVisibility(View v, EditText edText) {
        try {
            // The initial state counts any character, including spaces. Later edits use hasText,
            // which ignores whitespace.
            boolean hasText = edText.getText().length() > 0;
            int visibility = hasText ? View.VISIBLE : View.GONE;
            v.setVisibility(visibility);
            final EditText field = edText;
            final View button = v;

            // Each call adds a further watcher to the field.
            edText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean hasText = hasText(field);
                    int vis = hasText ? View.VISIBLE : View.GONE;
                    button.setVisibility(vis);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
