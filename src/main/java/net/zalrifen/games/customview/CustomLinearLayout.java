/*
 * A LinearLayout that takes over each touch gesture from ACTION_DOWN onward, so the events go to
 * its own onTouchEvent or touch listener, and views inside it never react to touches.
 */
package net.zalrifen.games.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//===========================================================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;  // перехоплюємо всі події, дочірні View їх не отримують
    }
//===========================================================================================================


}
