/*
 * A SwipeRefreshLayout that starts a pull-to-refresh only when a chosen child view is at its top
 * and the finger moves mostly vertically. setView picks that child by id and enables the layout
 * only if the child exists. canChildScrollUp asks that child, and onInterceptTouchEvent adds its
 * own slop checks before handing moves to SwipeRefreshLayout.
 */
package net.zalrifen.games.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * The minimum movement in pixels for the checks in onInterceptTouchEvent;
     * setRefreshSensitivity scales it.
     */
    private int touchSlop;
    private float downY, downX;
    private View targetView;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig();
    }
//====================================================================================

    private void initConfig() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Passed to setDistanceToTriggerSync, so a pull of 170 pixels starts a refresh.
        setRefreshTriggerDistance(170);
    }
//====================================================================================

    private boolean canStartSwipe() {
        return !canChildScrollUp();
    }

    @Override
    public boolean canChildScrollUp() {
        // With no target view the child never counts as scrolled, so a pull may start at any time.
        if(targetView!=null) {
            return targetView.canScrollVertically(-1);
        }
        return false;
    }

    @SuppressLint("Recycle")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                 MotionEvent event2 = MotionEvent.obtain(event);
                downX = event2.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float eventY = event.getY();
                float eventX = event.getX();

                float yDiff = eventY - downY;
                // Up to 40 pixels of sideways drift are allowed before the slop test. With a slop
                // of 16, a 50 px sideways move gives 10 and is kept, while 60 px gives 20 and the
                // gesture is left to the children.
                float xDiff = Math.abs(eventX - downX) - 40;
                if (xDiff > touchSlop) return false;
                if (canStartSwipe() && Math.abs(yDiff) > touchSlop) {
                    return super.onInterceptTouchEvent(event);
                }
                break;
            // Up, cancel and any other actions are not intercepted and never reach
            // SwipeRefreshLayout's interception.
            default:
                return false;
        }
        return super.onInterceptTouchEvent(event);
    }
//====================================================================================

    public void setRefreshBackgroundColor(int color) {
        setProgressBackgroundColorSchemeColor(color);
    }
//====================================================================================

    public void setRefreshColors(int... colors) {
        setColorSchemeColors(colors);
    }
//====================================================================================

    public void setRefreshSensitivity(int times) {
           // Scales from the system slop, not the current value, so repeated calls do not
           // compound. Times 2 doubles it, and times 0 makes any movement count.
           touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * times;
     }
//====================================================================================

    public void setRefreshSize(int size) {
        setSize(size);
    }
//============================================================================================

    public void setRefreshTriggerDistance(int triggerDistance) {
        setDistanceToTriggerSync(triggerDistance);
    }
//============================================================================================

    public void setView(int view) {
        targetView = findViewById(view);
        if(targetView==null){
            setEnabled(false);
        }else{
            setEnabled(true);
        }
    }
//============================================================================================

}
