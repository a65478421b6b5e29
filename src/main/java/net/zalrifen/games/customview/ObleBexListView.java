/*
 * A ListView that sends each touch to ListView's handling, logging any exception it throws and
 * then reporting the event as not consumed. touchEnabled is final and set to true in the
 * constructor, so false is returned only on that failure path.
 */
package net.zalrifen.games.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.core.AppLog;

public class ObleBexListView extends ListView {
    private final boolean touchEnabled;

    public ObleBexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchEnabled = true;
     }
//===========================================================================================================================

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            if (touchEnabled) {
                return super.onTouchEvent(ev);
            }
        } catch (Exception e) {
            // A debug line tagged app10 is written before the exception itself is logged.
            AppLog.logDebug("app10", "onTouchEvent error(2) !");
            AppLog.logException(e);
        }
        return false;
    }
//===========================================================================================================================
}
