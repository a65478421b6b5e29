/*
 * Turns a numeric action result into dialog content (message text, caption and icon) and shows it
 * in a ConfirmDialog that it stores in AppState.currentDialog. The static showDialog path shows a
 * cancelable dialog with HTML turned on. The instance path, handleResult, needs the constructor
 * that takes a PurchaseManager. It reads that manager's flags to decide whether to show a dialog,
 * and it always re-enables the view afterwards. Both paths build their text through buildMessage.
 */
package app.dialog2;

import app.ui.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;

import net.zalrifen.games.app.R;

import app.billing.PurchaseManager;

import app.content.DialogContent;

import app.dialog.ConfirmDialog;

import app.state.AppState;

public class ErrorDialogHelper {
	private final AppCompatActivity activity;
	/**
	 * These defaults appear in the debug log line unless setTag or setSourceName is called before
	 * handleResult.
	 */
	private String tag = "app18", sourceName = "noName";
	private int requestCode;
	/**
	 * This stays null when the one-argument constructor is used, so only the three-argument
	 * constructor prepares an instance for handleResult.
	 */
	private PurchaseManager state;

	public ErrorDialogHelper(AppCompatActivity activity) {
		this.activity = activity;
	}

	public ErrorDialogHelper(AppCompatActivity activity, PurchaseManager state, int requestCode) {
		this.activity = activity;
		this.state = state;
		this.requestCode = requestCode;
	}

	/**
	 * The dialog is cancelable and renders HTML; any exception is logged instead of thrown to the
	 * caller.
	 */
	public static void showDialog(AppCompatActivity activity, int action_result, boolean... checkAndValue) {
		try {
			DialogContent dc = new ErrorDialogHelper(activity).buildMessage(action_result);
			dc.cancelable = true;
			// runOffUi is true only when exactly one flag is passed and it is true; no flags or
			// several flags give false.
			dc.runOffUi = (checkAndValue.length == 1 && checkAndValue[0]);
			AppState.currentDialog = new ConfirmDialog(activity, dc) {};
			AppState.currentDialog.hasPayload = false;
			AppState.currentDialog.htmlEnabled = true;
			AppState.currentDialog.show();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Control flows as follows: a pending processing flag is cleared and no dialog is shown;
	 * otherwise a nonzero resultCode shows a dialog that the user cannot cancel.
	 */
	public void handleResult(int action_result, int errorPoint) {
		try {
			logError(tag, errorPoint, sourceName);
			if (state.processing) {
				state.processing = false;
			} else if (state.resultCode != 0) {
				DialogContent dc = buildMessage(action_result);
				AppState.currentDialog = new ConfirmDialog(activity, dc) {};
				AppState.currentDialog.hasPayload = false;
				AppState.currentDialog.htmlEnabled = false;
				// The request code passed to the constructor is handed to the dialog as its
				// action.
				AppState.currentDialog.action = this.requestCode;
				AppState.currentDialog.setCancelable(false);
				AppState.currentDialog.show();
			}
		} catch (Exception e) {
			AppLog.logException(e);
		} finally {
			// This runs on every path, including after an exception, so the progress dialog is
			// closed and the view is enabled again whether or not an error dialog appeared.
			ViewUtils.dismissDialog();
			state.enableViewSafely();
		}
	}

	public DialogContent buildMessage(int action_result) {
		String msg = null;
		// The default caption and blue info icon stay in place for cases that do not replace them,
		// such as 9, 16, 25, 28, 29 and 30.
		int captionId = R.string.word_thankyou;
		int iconId = R.drawable.ic_baseline_info_24_blue;
		AppLog.logDebug("app22", "msgId = "+action_result);
		switch (action_result) {
		case 9:
			iconId =R.drawable.shopping_bag_24;
			msg = activity.getString(R.string.thankyou_purchase);
			break;
		case 4:
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.error_purchase_ok) + "\n" + activity.getString(R.string.please_retry_purchase);
			break;
		case 5: // Google conn down
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.error_google_conn_down);
			break;
		case 6: // No internet
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.internet_error);
			break;
		case 7: // Google payment cannot purchase
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.payment_not_supported);
			break;
		case 8:
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.error_server_tech_error_purchase);
			break;
		case 10:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.billing_error_active_subscribe);
			break;
		case 11:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.billing_error_consume_ok_and_server_error);
			break;
		case 12:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.vote_already);
			break;
		case 13: // problem de démarrage app Google
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.no_start_google_play);
			break;
		case 14: // novote already
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.abc_novote_already);
			break;
		case 16: // vote réussi!
			msg = activity.getString(R.string.abc_vote_successful);
			break;
		case 17: // Partage annulé
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.fb_share_cancel);
			break;
		case 18: // Partage échoué
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.fb_app_not_responding);
			break;
		case 19:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.share_already);
			break;
		case 2:
		case 3:
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			 msg = activity.getString(R.string.tech_error3);
			break;
		case 20:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.abc_subscribe_consume_error);
			break;
		case 24:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_only_error;
			msg = activity.getString(R.string.abc_no_kid_connection);
			break;
		case 25: // kid audio perm error
			captionId = R.string.word_information;
			msg = buildHtmlMessage();
			break;
		// The message is left null here, so the fallback after the switch supplies the tech_error
		// text. The dialog therefore uses an information caption and a yellow icon with a generic
		// error message.
		case 26:
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_information;
			msg = null;
			break;
		case 27: // minutes expires
			iconId =R.drawable.ic_baseline_warning_yellow_24;
			captionId = R.string.word_information;
			msg = activity.getString(R.string.abc_minutes_expired);
			break;
		case 28: // no change data demo
			captionId = R.string.word_information;
			msg = activity.getString(R.string.demo_no_change_data);
			break;
		case 29: // no audio real
			captionId = R.string.word_information;
			msg = activity.getString(R.string.demo_no_real_audio);
			break;
		case 30: // no real signal demo
			captionId = R.string.word_information;
			msg = activity.getString(R.string.demo_no_real_signal);
			break;
		// Any unlisted code, such as 1 or 42, gets the tech_error text with the red warning icon
		// and the error caption.
		default:
			String s = activity.getString(R.string.tech_error);
			msg = ((msg != null ? msg : s));
			iconId =R.drawable.ic_baseline_warning_24;
			captionId = R.string.word_only_error;
			break;
		}
		// This catches every null message, both from case 26 and from buildHtmlMessage when it
		// returns null. The dialog therefore never gets a null message.
		msg = ((msg != null ? msg : activity.getString(R.string.tech_error)));
		String caption = activity.getString(captionId);
		return new DialogContent(msg, caption, iconId);
	}

	/**
	 * The HTML combines a heading line with an ordered list of three steps: open the app, allow
	 * access, and select the named option followed by the service error text.
	 */
	private String buildHtmlMessage() {
		try {
			String svcError = activity.getString(R.string.abc_service_not_working);
			String somethingWrong = activity.getString(R.string.abc_no_kid_audioperm);
			String mustSelect = activity.getString(R.string.abc_must_select_options);
			// Spaces become non-breaking so the permission name is not split across lines once it
			// is rendered.
			String permissionName = activity.getString(R.string.abc_perm_used_app).replace(" ", "&nbsp;");
			String openApp = activity.getString(R.string.abc_kid_audioperm_open_app);
			String activate = activity.getString(R.string.abc_kid_audioperm_allow);
			// The permission name is placed in bold between low and high double quotation marks.
			mustSelect = mustSelect + " " + "\u201e<b>" + permissionName + "</b>\u201c. " + svcError;
			
			String html = "<div brHeight=\"0.2\">"+ somethingWrong +"</div>" +
				"<div><ol color=\"#cc3300\"><li>" + openApp + "</li><li>" + activate + "</li><li>" + mustSelect + "</li></ol></div>";
			return html;
		} catch (Exception e) {
			AppLog.logException(e);
		}
		// This is reached only after an exception; the caller then falls back to the generic error
		// text.
		return null;
	}


	public void logError(String tag, int errorPoint, String sourceName) {
		try {
			AppLog.logDebug(tag, "Error from class " + sourceName + ", point error = " + errorPoint);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Returns this so it can be chained with setTag before calling handleResult.
	 */
	public ErrorDialogHelper setSourceName(String sourceName) {
		this.sourceName = sourceName;
		return this;
	}

	public ErrorDialogHelper setTag(String tag) {
		this.tag = tag;
		return this;
	}
}
