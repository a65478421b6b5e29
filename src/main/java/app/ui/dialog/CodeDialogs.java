/*
 * Builds a security-code screen: a message, a randomly drawn code image and a six-digit numeric
 * input above an OK button, nested in vertical layouts. createCodeDialog assembles the tree and
 * tags its pieces with ids from AppState.viewIds. replaceCodeImage later uses viewIds[1] to find
 * the image and swap it for a freshly generated one. Each generated image carries its drawn code
 * as its view tag, so the answer travels with the image currently shown. Failures are logged with
 * a per-method code and give a null result or leave the screen unchanged.
 */
package app.ui.dialog;

import app.core.AppLog;
import app.ui.AppState;
import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.CaptchaUtils;
import app.ui.NavigationClicks;
import app.ui.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import net.zalrifen.games.app.R;

public class CodeDialogs {

    public static View createCodeDialog(AppCompatActivity activity) {
        try {
            // The scale factor is passed to the OK button factory so the button sizes with the
            // screen.
            float scale = AppUtils2.getScreenScale(activity);

            View numberInput = createNumberInput(activity);
            View  okButton   = ViewUtils.createOkButton(activity, scale);

            LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout outer = ViewUtils.createLayout(activity, true, fillParams, "#999999", 0, 0);
            LinearLayout inner = ViewUtils.createLayout(activity, true, fillParams, null, 0, 0);
            // If any layout cannot be created, the whole screen is abandoned with null rather than
            // returning a partial tree.
            if (outer == null || inner == null) return null;

            outer.setBackground(AppUtils.loadDrawable(activity, R.drawable.cbgr1));
            inner.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView    messageView  = createMessageView(activity);
            ImageView   captchaView  = createCaptchaImage(activity);
            LinearLayout captchaRow  = ViewUtils.createLayout(activity, true, fillParams, null, 0, 0);
            // createCaptchaImage returns null when drawing fails, so the dialog is never built
            // without a code image.
            if (captchaRow == null || captchaView == null) return null;
            captchaRow.setGravity(Gravity.CENTER_HORIZONTAL);
            captchaRow.addView(captchaView);

            LinearLayout inputRow = ViewUtils.createLayout(activity, true, fillParams, null, 0, 0);
            if (inputRow == null) return null;
            inputRow.setPadding(0, 0, 0, AppUtils.dipToPx(10));
            inputRow.setGravity(Gravity.CENTER_HORIZONTAL);
            inputRow.addView(numberInput);

            // Children are added top to bottom: message, image row, input row, then the OK button.
            inner.addView(messageView);
            inner.addView(captchaRow);
            inner.addView(inputRow);
            inner.addView(okButton);
            outer.addView(inner);

            /* Assign view ids */
            numberInput.setId(AppState.viewIds[0]);
            // replaceCodeImage finds the image by this id, so the id must stay on whichever image
            // is currently shown.
            captchaView.setId(AppState.viewIds[1]);
            captchaRow.setId( AppState.viewIds[2]);
            okButton.setId(   AppState.viewIds[3]);

            // The OK click is handled by a listener from NavigationClicks, built from the activity
            // alone.
            okButton.setOnClickListener(NavigationClicks.createViewClickListener(activity));

            return outer;

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cpdlg-1000", e);
            return null;
        }
    }

    /**
     * Replaces the CAPTCHA image with a newly generated one.
     */
    public static void replaceCodeImage(Activity activity, View captchaButton) {
        try {
            // The code image is looked up under the clicked view's parent, so the clicked view
            // must share that parent tree with the image row.
            ViewGroup buttonContainer = (ViewGroup) captchaButton.getParent();
            if (buttonContainer == null) return;

            ImageView oldImage = (ImageView) AppUtils.findViewByIdSafe(buttonContainer, AppState.viewIds[1]);
            if (oldImage == null) return;

            ViewGroup imageContainer = (ViewGroup) oldImage.getParent();
            if (imageContainer == null) return;

            ImageView newImage = createCaptchaImage(activity);
            if (newImage == null) return;

            newImage.setId(AppState.viewIds[1]);
            // Index 0 is the old image because captchaRow holds only that one child; the new view
            // takes its place and carries the same id.
            imageContainer.removeViewAt(0);
            imageContainer.addView(newImage, 0);

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cpdlg-1004", e);
        }
    }

    /*
     * Sub-view factories
     */

    private static TextView createMessageView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        int pad10 = AppUtils.dipToPx(10);
        tv.setPadding(0, pad10, 0, pad10);
        tv.setText(R.string.security_code);
        return tv;
    }

    /**
     * Creates and returns the numeric CAPTCHA input EditText.
     */
    public static EditText createNumberInput(Activity activity) {
        // input stays null if construction throws before it is assigned; if it throws later, the
        // partly configured EditText is still returned.
        EditText input = null;
        try {
            float scale = AppUtils2.getScreenScale(activity);

            input = new EditText(activity);
            input.setHint("The Numbers");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setBackground(ViewUtils.createRoundedBackground(activity));

            int pad10 = AppUtils.dipToPx(10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
            // The box is 100 by 32 scaled units, the same size as the code bitmap; at scale 2.0
            // that is 200 by 64 pixels.
            lp.width   = (int) (100 * scale);
            lp.height  = (int) ( 32 * scale);
            lp.setMargins(0, (int)(5*scale), 0, 0);
            input.setLayoutParams(lp);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The field accepts at most six characters, and TYPE_CLASS_NUMBER brings up a digit
            // keyboard.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            input.setPadding(pad10, 0, pad10, 0);
            ViewUtils.setupClearableEditText(activity, input, R.color.aGray, null, false);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cpdlg-1001", e);
        }
        return input;
    }

    /**
     * Generates a CAPTCHA image on a gradient background.
     * The string returned by drawCaptcha is stored as the ImageView tag.
     */
    public static ImageView createCaptchaImage(Activity activity) {
        try {
            ImageView imageView = new ImageView(activity);
            float scale = AppUtils2.getScreenScale(activity);

            // Starts a fresh selectedIds list in app.state.AppState each time an image is
            // generated.
            app.state.AppState.selectedIds = new ArrayList<>();

            int w = (int)(100 * scale);
            int h = (int)( 32 * scale);
            // At scale 2.0 the font size is 80 plus a random 0 to 19, giving 80 to 99. A scale
            // below 0.1 makes the bound 0, nextInt throws, and the method logs and returns null.
            int fontSize = (int)(40 * scale) + new Random().nextInt((int)(10*scale));

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The gradient runs from (w/1.5, w/1.5) to (fontSize, fontSize) between two random
            // colors and mirrors beyond that span; for w 200 and font 90 it runs from 133 back to
            // 90.
            Shader shader = new LinearGradient(
                    (int)(bitmap.getWidth()  / 1.5),
                    (int)(bitmap.getWidth()  / 1.5),
                    (float) fontSize, (float) fontSize,
                    CaptchaUtils.randomColor(), CaptchaUtils.randomColor(),
                    Shader.TileMode.MIRROR);

            Canvas canvas = new Canvas(bitmap);
            Paint paint   = new Paint();
            paint.setDither(true);
            paint.setShader(shader);
            canvas.drawRect(0, 0, w, h, paint);

            // drawCaptcha paints the code onto the background that is already filled; reversing
            // the order would let the fill cover the text.
            String code = CaptchaUtils.drawCaptcha(activity, bitmap);
            CaptchaUtils.addBorder(bitmap, Color.parseColor("#000000"), 1);

            imageView.setImageBitmap(bitmap);
            // The code is stored on the view as its tag, so callers can read the expected answer
            // from the image itself.
            imageView.setTag(code);
            return imageView;
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "cpdlg-1002", e);
            return null;
        }
    }
}
