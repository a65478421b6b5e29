/*
 * A text view that widens the gaps between characters by putting a scaled non-breaking space after
 * every character except the last. setText records the caller's text and rebuilds the shown text.
 * setSpacing changes the scale and rebuilds it. getText returns the recorded text without the
 * inserted spaces.
 */
package net.zalrifen.games.customview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.AppLog;

public class CustomTextView extends AppCompatTextView {

    private final float sizeSmall = 12;
    private final float sizeMedium = 13;
    private final float sizeLarge = 14;

    private float spacing = 0;
    /**
     * The text as the caller gave it, before spacing. While it is null, applySpacing leaves the
     * display unchanged.
     */
    private CharSequence text;

    Context context;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
//===========================================================================================================
//          SPACING
//===========================================================================================================

    private void applySpacing() {
        try{
                if(this.text == null) return;
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < text.length(); i++) {
                    builder.append(text.charAt(i));
                    if(i+1 < text.length()) {
                        builder.append("\u00A0");
                    }
                }
                SpannableString finalText = new SpannableString(builder.toString());
                if(builder.toString().length() > 1) {
                    int end =  builder.toString().length();
                    // Each inserted space sits at an odd index: abc becomes a, space, b, space, c,
                    // with spans at 1 and 3. The scale is (spacing + 1) / 10, so spacing 0 gives a
                    // tenth of a space's width and spacing 9 a full one.
                    for(int i = 1; i < end; i+=2) {
                        finalText.setSpan(new ScaleXSpan((spacing+1)/10), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The caller's buffer type is ignored, and the spanned text is always set as
                // SPANNABLE.
                super.setText(finalText,BufferType.SPANNABLE);
        }catch(Exception e){
            AppLog.logException(e);
        }
    }
//===========================================================================================================

    public float getSpacing() {
        return this.spacing;
    }
//============================================================================================================

    @Override
    public CharSequence getText() {
        return text;
    }
//============================================================================================================

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        applySpacing();
    }
//============================================================================================================

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        applySpacing();
    }
//===========================================================================================================
}
