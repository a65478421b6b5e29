/*
 * Sets up the audio-recording demo page. At construction it reads the title and description from
 * the first item of the demo list's adapter, then fills the page texts and image and wires the
 * start button. If the list, the adapter or either text is missing, the fragment is dismissed and
 * error dialog 1 is shown. The start button itself only opens dialog 29.
 */
package ui.demo;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.dialog.ConfirmDialog;
import app.dialog2.ErrorDialogHelper;
import app.content.DialogContent;
import app.html.HtmlUtils;
import app.menu.adapter.MenuItem2;
import app.pages.PageFragment2;
import app.state.AppState;
import app.ui.ImageScaler;
import app.ui.main.DeviceListAdapter;

import net.zalrifen.games.app.R;
import net.zalrifen.games.app.app_nologin.tab_demo.DemoPageListView;

public class AudioDemoController {
    /**
     * Both texts stay null unless loadPageInfo reads the first adapter item, and init treats a
     * null in either as an unusable page.
     */
    public String pageTitle;
    public String pageDescription;

    private final AppCompatActivity activity;
    private final View rootView;
    /**
     * Kept as a field so that init can check the adapter that loadPageInfo found.
     */
    private DeviceListAdapter adapter;

    public AudioDemoController(AppCompatActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        this.pageTitle = null;
        this.pageDescription = null;
        // init runs inside the constructor, so the activity's list and the views under rootView
        // must already exist when the controller is created.
        init();
    }

    private void loadPageInfo(){
        try {
            // The list is looked up in the activity rather than in rootView.
            DemoPageListView list = activity.findViewById(R.id.demo_list_id);
            if (list == null) return;
            adapter = (DeviceListAdapter) list.getAdapter();

            if (adapter == null) return;

            // Any exception here is only logged, which leaves the fields null so that init falls
            // back to hiding the page.
            MenuItem2 item = adapter.getItemAt(0);
            pageTitle = item.token;
            pageDescription = item.title;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void init() {
        try {
            loadPageInfo();

            if (adapter == null || pageTitle == null || pageDescription == null) {
                hideFragment();
                return;
            }
            showTexts();
            showAudioImage();

            AudioDemoController that = this;

            // The click is routed through the captured reference to the private handler.
            rootView.findViewById(R.id.audiorec_start_btn_id).setOnClickListener(view -> that.onStartClicked(view));

        } catch (Exception e) {
            // A failure while filling the views shows error dialog 1 instead of being logged.
            showDialog(1);
        }
    }

    private void showTexts() {
        try {
            TextView text_el = this.rootView.findViewById(R.id.audiorec_title_id);
            // The description is substituted into the title format string, and the result is
            // rendered as HTML.
            String title_html = this.activity.getString(R.string.title_audiorec_page, pageDescription);
            text_el.setText(Html.fromHtml(title_html));

            text_el = this.rootView.findViewById(R.id.audio_demo_review);
            text_el.setText(HtmlUtils.fromHtml(this.activity.getString(R.string.review_audiorec_service)));

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private  void showAudioImage() {
        ImageView view = this.rootView.findViewById(R.id.audio_demo_image);
        view.setImageResource(R.drawable.audio_demo_presentation);
        // ImageScaler sets the image height from the value 20.
        ImageScaler.setImageHeightPercentRounded(this.activity, view, 20);
    }

    private void showDialog(int errorCode, boolean... run_off_ui) {
        try {
            DialogContent content = new ErrorDialogHelper(this.activity).buildMessage(errorCode);
            content.cancelable = true;
            // runOffUi is true only when exactly one flag is passed and that flag is true; calls
            // without flags leave it false.
            content.runOffUi = run_off_ui.length == 1 && run_off_ui[0];

            ConfirmDialog dialog = new ConfirmDialog(this.activity, content){};
            // The dialog is stored in AppState.currentDialog before it is shown.
            AppState.currentDialog = dialog;

            dialog.hasPayload = false;
            dialog.htmlEnabled = true;
            dialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void hideFragment() {
        try {
            AppLog.logWarning("app22", "removeFragment fragment_audiorec(1)");
            PageFragment2 pf2 = new PageFragment2();
            // Dismisses the fragment tagged fragment_demo_audiorec and then still shows error
            // dialog 1.
            pf2.dismissPage(this.activity, "fragment_demo_audiorec");
            showDialog(1);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onStartClicked(View view) {
        // The demo button only shows dialog code 29.
        ErrorDialogHelper.showDialog(this.activity, 29);
    }
}
