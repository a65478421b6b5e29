/*
 * A ListView that hands each touch to ListView's handling inside a try block. An exception from
 * that handling is logged, and the event is reported as not consumed.
 */
package net.zalrifen.games.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.core.AppLog;

public class DeviceListView extends ListView {
    /**
     * Final and set to true in the constructor, so onTouchEvent returns false only after a caught
     * exception.
     */
    private final boolean touchEnabled;

    public DeviceListView(Context context, AttributeSet attrs) {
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
            AppLog.logException(e);
        }
        return false;
    }
//===========================================================================================================================
}
