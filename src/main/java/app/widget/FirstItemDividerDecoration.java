/*
 * Reserves space below every RecyclerView item equal to the divider's height, and also above the
 * item at adapter position 0. onDraw paints the divider only above and below item 0, so the gaps
 * after other items stay blank.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FirstItemDividerDecoration extends RecyclerView.ItemDecoration {

  private static final int[] ATTRS = new int[]{
      android.R.attr.listDivider
  };
  private final Drawable divider;

  public FirstItemDividerDecoration(Context context, Drawable divider) {
    // The listDivider attribute is obtained and recycled without being read; the divider drawn is
    // always the one passed in.
    TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
    this.divider = divider;
    styledAttributes.recycle();
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int dividerHeight = divider.getIntrinsicHeight();
    // For a 2 px divider, item 0 gets top 2 and bottom 2, and every other item gets top 0 and
    // bottom 2. A view with no adapter position gets only the bottom offset.
    outRect.top = parent.getChildAdapterPosition(view) == 0 ? dividerHeight : 0;
    outRect.bottom = dividerHeight;
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    int left = 0;
    int right = parent.getWidth();

    for (int i = 0; i < parent.getChildCount(); i++) {
      View view = parent.getChildAt(i);

      int index = parent.getChildAdapterPosition(view);

      if (index == 0) {

        int bottomDividerTop = view.getBottom();
        int bottomDividerStart = left;
        int bottomDividerEnd = right;
        // Both dividers span the parent's full width. This one fills the space from the view's
        // bottom to one divider height below it, matching the bottom offset.
        int bottomDividerBottom = view.getBottom() + divider.getIntrinsicHeight();
        divider.setBounds(bottomDividerStart, bottomDividerTop, bottomDividerEnd, bottomDividerBottom);
        divider.draw(canvas);


        // Fills the space reserved above item 0 by the top offset in getItemOffsets.
        int topDividerTop = view.getTop() - divider.getIntrinsicHeight();
        int topDividerStart = left;
        int topDividerEnd = right;
        int topDividerBottom = view.getTop();
        divider.setBounds(topDividerStart, topDividerTop, topDividerEnd, topDividerBottom);

        divider.draw(canvas);

      }
    }
  }
}
