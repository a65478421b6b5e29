/*
 * A ViewPager whose scroller animations run for 300 ms and whose swiping can be switched off or
 * limited to one direction. At construction its scroller is swapped by reflection for
 * FixedSpeedScroller. Touch filtering runs through isSwipeAllowed from both onInterceptTouchEvent
 * and onTouchEvent. Both share downX, the x of the last ACTION_DOWN, as the reference for later
 * moves. setCurrentItem defers the page change to a later pass of the message loop.
 */
package net.zalrifen.games.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.core.AppLog;

import java.lang.reflect.Field;

public class AppViewPager extends ViewPager {
    public static enum SwipeDirection {
        all, left, right, none
    }

    ;
    /**
     * Public and checked on every event. False stops the pager both from intercepting and from
     * handling touches, whatever allowedSwipeDirection is.
     */
    public boolean swipeEnabled = true;

    private float downX;

    /**
     * The swipe filter read by isSwipeAllowed: all lets every event through and none refuses every
     * event, while left and right are checked against downX.
     */
    private SwipeDirection allowedSwipeDirection = SwipeDirection.all;

    public AppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }
//==============================================================================================================================================

    public void replaceScroller() {
        try {
            // The scroller field is found by its name, mScroller; if no such field exists, the
            // exception is logged and the stock scroller stays in use.
            Field viewPagerField = ViewPager.class.getDeclaredField("mScroller");
            viewPagerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
            viewPagerField.set(this, scroller);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
//==============================================================================================================================================

    private static class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Whatever duration ViewPager asks for is replaced by 300 ms.
            super.startScroll(startX, startY, dx, dy, 300);
        }
    }
//==============================================================================================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Swiping off or a blocked direction stops the pager from intercepting, so the move stays
        // with the child views.
        if (swipeEnabled && this.isSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }
//==============================================================================================================================================

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swipeEnabled false the pager takes no touch; otherwise the direction filter applies.
        if (swipeEnabled) {
            if (this.isSwipeAllowed(event)) {
                return super.onTouchEvent(event);
            }
        }
        return false;
    }
//==============================================================================================================================================

    private boolean isSwipeAllowed(MotionEvent event) {
        try {
            if (this.allowedSwipeDirection == SwipeDirection.all)
                return true;

            if (this.allowedSwipeDirection == SwipeDirection.none)
                return false;

            // Every ACTION_DOWN is allowed and records its x, so each gesture is measured from its
            // own starting point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.downX = event.getX();
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                try {
                    // Only moves are filtered. With right set, a move to a larger x is refused;
                    // with left set, a move to a smaller x is refused. Example: a down at 100 and
                    // a move at 130 give +30, refused under right and allowed under left. Up,
                    // cancel and caught exceptions all fall through to true.
                    if (event.getX() - this.downX > 0 && this.allowedSwipeDirection == SwipeDirection.right)
                        return false;
                    if (event.getX() - this.downX < 0 && this.allowedSwipeDirection == SwipeDirection.left)
                        return false;
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return true;
    }
//==============================================================================================================================================

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        // Takes effect on the next event. downX is recorded only while left or right is set, so a
        // switch in the middle of a gesture compares against an older down position.
        this.allowedSwipeDirection = direction;
    }
//==============================================================================================================================================

    @Override
    public void setCurrentItem(int item) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The page changes on a later pass of that loop, not before this method
        // returns.
        new Handler().post(() -> setCurrentItemNow(item));
    }
//==============================================================================================================================================

    private void setCurrentItemNow(int item) {
        super.setCurrentItem(item);
    }
//==============================================================================================================================================
}
