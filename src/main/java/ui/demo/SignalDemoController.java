/*
 * Sets up the signal demo page. It reads the title and description from the first item of the demo
 * list's adapter. It then shows the image, an HTML title, a bold 20sp button label and the review
 * text, and wires the send button. When a text is missing or any step throws, message 1 is applied
 * to a disabled NavItem through AppUtils.applyErrorMessage, and the page is left in place.
 */
package ui.demo;

import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;
import app.dialog2.ErrorDialogHelper;
import app.html.HtmlUtils;
import app.menu.adapter.MenuItem2;
import app.ui.AppUtils;
import app.ui.ImageScaler;
import app.ui.main.DeviceListAdapter;

import net.zalrifen.games.app.R;
import net.zalrifen.games.app.app_nologin.tab_demo.DemoPageListView;

public class SignalDemoController {
    private final AppCompatActivity activity;
    private final View rootView;
    private String pageTitle;
    private String pageDescription;

    public SignalDemoController(AppCompatActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        this.pageTitle = null;
        this.pageDescription = null;
        // init runs inside the constructor, so every view it looks up must already exist under the
        // activity or rootView.
        init();
    }

    private void loadPageInfo(){
        try {
            DemoPageListView list = activity.findViewById(R.id.demo_list_id);
            if (list == null) return;
            DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();

            // A missing list or adapter returns early and leaves both texts null, which init
            // reports as error 1.
            if (adapter == null) return;

            MenuItem2 item = adapter.getItemAt(0);
            pageTitle = item.token;
            // An exception here is only logged, and the null fields then lead init to the error
            // path.
            pageDescription = item.title;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void init() {
        try {
            loadPageInfo();

            if (pageTitle == null || pageDescription == null) {
                showErrorDialog(1);
                return;
            }
            showSignalImage();

            TextView button_text = this.rootView.findViewById(R.id.custom_button_text_id);

            TextView title_el = this.rootView.findViewById(R.id.signal_title_id);
            // The description fills the title format string, and the result is rendered as HTML.
            title_el.setText(Html.fromHtml(this.activity.getString(R.string.title_signal_page, pageDescription)));

            button_text.setTypeface(null, Typeface.BOLD);
            // The size is in scale-independent pixels, so it follows the user's font scale
            // setting.
            button_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button_text.setText(this.activity.getString(R.string.abc_send_signal));
            SignalDemoController that = this;

            // The click is routed through the captured reference to the private handler.
            this.rootView.findViewById(R.id.signal_btn_id).setOnClickListener(view -> that.onSendClicked(view));

            TextView text_el = this.rootView.findViewById(R.id.signal_demo_review);
            text_el.setText(HtmlUtils.fromHtml(this.activity.getString(R.string.review_signal_service)));

        } catch (Exception e) {
            AppLog.logException(e);
            // A failure partway leaves the views already filled in place and also reports message
            // 1.
            showErrorDialog(1);
        }
    }

    private void showSignalImage() {
        ImageView view = this.rootView.findViewById(R.id.signal_demo_image);
        view.setImageResource(R.drawable.signal_demo_presentation);
        ImageScaler.setImageHeightPercentRounded(this.activity, view, 20);
    }

    private void onSendClicked(View view) {
        // The send button only shows dialog code 30.
        ErrorDialogHelper.showDialog(activity, 30);
    }

    private void showErrorDialog(int resource) {
        try {
            // The item has a null second argument and the tag cf-1003, and both its loading and
            // enabled flags are cleared before applyErrorMessage receives it with the message
            // code.
            NavItem item = new NavItem(this.activity, null, 0, "cf-1003");
            item.loading = false;
            item.enabled = false;

            AppUtils.applyErrorMessage(resource, item);

        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
