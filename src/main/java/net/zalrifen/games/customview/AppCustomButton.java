/*
 * A LinearLayout that inflates the app_button layout into itself and exposes its text view through
 * setters for text, size, caps and typeface style. The constructor reads the starting values by
 * fixed index from the XML attributes in AttrIds.toolbarAttrs and applies them through those same
 * setters.
 */
package net.zalrifen.games.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AttrIds;
import app.core.AppLog;

import net.zalrifen.games.app.R;

public class AppCustomButton extends LinearLayout {

    private TextView titleView;

    public AppCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.app_button, this, true);
        titleView = findViewById(R.id.custom_button_text_id);
        if (attrs != null) {
            // Indices used are 0 for text, 3 for the all-caps flag, 4 for the text size and 5 for
            // the style name. A read failure is logged, and the typed array is still recycled in
            // finally.
            TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.toolbarAttrs);
            try {
                String titleText = ta.getString(0);
                setButtonText(titleText);

                // getDimension yields pixels, so setTextSize uses COMPLEX_UNIT_PX. Without the
                // attribute the size is 16 px, not 16 sp.
                float textSize = ta.getDimension(4, 16);
                setTextSize(textSize);

                boolean allCaps = ta.getBoolean(3, false);
                setAllCaps(allCaps);

                String style = ta.getString(5);
                setTextStyle(style);

            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                ta.recycle();
            }
        }
    }

    public void setAllCaps(boolean allCaps) {
        titleView.setAllCaps(allCaps);
    }

    public void setButtonText(String text) {
        if (text != null) {
            titleView.setText(text);
        }
    }

    public void setTextSize(float textSize) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Null leaves the current typeface as it is. Any string other than bold, italic or bold_italic
     * resets the typeface to normal.
     */
    public void setTextStyle(String textStyleValue){
        if(textStyleValue == null) return;
        switch (textStyleValue){
            case "bold":
                titleView.setTypeface(null, Typeface.BOLD);
                break;
            case "italic":
                titleView.setTypeface(null, Typeface.ITALIC);
                break;
            case "bold_italic":
                titleView.setTypeface(null, Typeface.BOLD_ITALIC);
                break;
            default:
                titleView.setTypeface(null, Typeface.NORMAL);
        }
    }
}
