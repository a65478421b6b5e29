/*
 * A ListView that reaches a given row with a delayed smooth scroll and then snaps to it exactly.
 * setPosition decides whether a scroll is needed, remembers the target and marks it pending. When
 * the list next goes idle, onScrollStateChanged selects the target row; a touch-down cancels the
 * pending snap. The view registers itself as its own scroll listener during construction.
 */
package net.zalrifen.games.customview;

import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import app.core.AppLog;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    private boolean pendingScroll = false;
    private int position;

    /**
     * Set by every onScroll callback and not reset here.
     */
    public boolean scrolled;

    private boolean setupDone;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    private void scrollToPending() {
        setSelection(position);
    }

    private void smoothScrollTo(int position) {
        try {
            smoothScrollToPosition(position);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void setupView(Context context) {
        try{
            setupDone = true;
            // If the context is not an Activity, the cast throws and the error is saved with code
            // tzlv-1000. setupDone is already true by then, so touches still work.
            ViewUtils.setScrollListener(
                        (Activity) context,
                        this.getId(),
                        this);

        }catch (Exception e){
            AppLog.saveErrorLog(context, "tzlv-1000", e);
        }
    }

//===========================================================================================================
//     Listener
//===========================================================================================================

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrolled = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(!pendingScroll) return;
        if (scrollState == SCROLL_STATE_IDLE) {
            pendingScroll = false;
            // Posted so that setSelection runs after the current scroll callback returns, which
            // places the target row at the top.
            new Handler().post(() -> scrollToPending());
       }
    }
//===========================================================================================================

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try{
            // A touch-down cancels any pending snap, so a scroll the user starts is not undone
            // when it ends.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) pendingScroll = false;
            if (setupDone) {
                return super.onTouchEvent(ev);
            }
        }catch (Exception e){
            AppLog.logException(e);
        }
        return false;
    }
//===========================================================================================================

    public void setPosition(int pos) {
        try {
            // getChildAt counts only visible children, so this checks the row at adapter position
            // pos, null when it is not shown.
            View lastChild = getChildAt(pos - getFirstVisiblePosition());
            if (lastChild != null) {
                // A visible target row whose top is at 0 is already in place. One lower down needs
                // no scroll when the list cannot move further down. Example: with first visible
                // position 5 and pos 7, child 2 is checked.
                if (lastChild.getTop() == 0) return;
                if(lastChild.getTop() > 0){
                            if(!this.canScrollVertically(1)) return;
                }
            }
            pendingScroll = true;
            this.position = pos;
            // The scroll starts after 300 ms; pendingScroll stays set until the next idle state or touch.
            new Handler().postDelayed(() -> smoothScrollTo(pos), 300);
           } catch (Exception e) {
            AppLog.logException(e);
        }
    }
//===========================================================================================================

}
