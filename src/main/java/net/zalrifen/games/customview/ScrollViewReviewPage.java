/*
 * A ScrollView that can act as its own touch listener and, from the first touch on, as a
 * scroll-changed listener on its view tree. setListener(true) installs the touch listener. onTouch
 * then registers the scroll listener and returns false, so the ScrollView still scrolls.
 * setListener(false) removes both listeners. onScrollChanged has an empty body, so scroll changes
 * trigger no work.
 */
package net.zalrifen.games.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class ScrollViewReviewPage extends ScrollView implements ViewTreeObserver.OnScrollChangedListener, View.OnTouchListener {

    /**
     * The observer that the scroll listener was added to; it is replaced when it is no longer
     * alive.
     */
    private ViewTreeObserver observer;

    public ScrollViewReviewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//=================================================================================================
//          INTERFACE
//=================================================================================================

    @Override
    public void onScrollChanged() {
    }
//=================================================================================================

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scroll listener is registered on first touch; an observer that is no longer alive is
        // replaced by the view's current one, which may hold the listener already.
        if (observer == null) {
            observer = getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
        } else if (!observer.isAlive()) {
            observer = getViewTreeObserver();
            observer.removeOnScrollChangedListener(this);
            observer.addOnScrollChangedListener(this);
        }
        return false;
    }
//=================================================================================================

    public void setListener(boolean on) {
        if (on) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
            // With no stored observer, or a stored one that is no longer alive, the view's current
            // one is fetched first, because calling methods on an observer that is no longer alive
            // throws IllegalStateException.
            if (observer == null || !observer.isAlive()) observer = getViewTreeObserver();
            observer.removeOnScrollChangedListener(this);
        }
    }
//=================================================================================================
}
