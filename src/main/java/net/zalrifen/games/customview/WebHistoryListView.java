package net.zalrifen.games.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The history page list (RecyclerView of HistoryAdapter rows).
 */
public class WebHistoryListView extends RecyclerView {
    public WebHistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
