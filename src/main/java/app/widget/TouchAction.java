package app.widget;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppLog;

/**
 * Touch listener that runs onAction when the finger is lifted. It takes every touch event.
 */
public abstract class TouchAction implements View.OnTouchListener {

    public abstract void onAction();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) onAction();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return true;
    }
}
