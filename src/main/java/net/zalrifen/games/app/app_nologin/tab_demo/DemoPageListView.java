/*
 * A vertical RecyclerView that, when built from a layout, decorates its rows with two divider
 * decorations and passes touches on to RecyclerView's own handling. Setup runs once from the
 * constructor. An exception while loading the drawable or adding decorations is logged, and the
 * list keeps whatever decorations were added before it.
 */
package net.zalrifen.games.app.app_nologin.tab_demo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;

import app.widget.FirstItemDividerDecoration;

import net.zalrifen.games.app.R;

public class DemoPageListView extends RecyclerView {

    private final Context context;
    private boolean touchEnabled;

    public DemoPageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    private void initialize() {
        touchEnabled = true;
        setupDivider();
    }

    private void setupDivider() {
        try {
            AppLog.logWarning("app16", "setDivider ....");
            DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            // When the drawable cannot be loaded, setDrawable is skipped and DividerItemDecoration
            // keeps its default divider from the theme.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.recycler_divider);
            if(drawable != null){
                itemDecoration.setDrawable(drawable);
            }
            addItemDecoration(itemDecoration);

            // Gets the same drawable, which is null if loading failed. It is added after the plain
            // divider.
            FirstItemDividerDecoration divider = new FirstItemDividerDecoration(context,
                    drawable);
            addItemDecoration(divider);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // touchEnabled is only ever set to true. An exception from RecyclerView's handler is
            // logged, and the event is reported as not consumed.
            if (touchEnabled) {
                return super.onTouchEvent(motionEvent);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
