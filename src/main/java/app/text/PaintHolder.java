/*
 * Adapts one fixed Paint to osmdroid's PaintList; getPaint() returns it, and the per-segment
 * overload returns null.
 */
package app.text;

import android.graphics.Paint;

import org.osmdroid.views.overlay.PaintList;

public class PaintHolder implements PaintList {

  private final Paint paint;

  public PaintHolder(Paint paint) {
    this.paint = paint;
  }

  @Override
  public Paint getPaint() {
    return paint;
  }

  @Override
  public Paint getPaint(int type, float startX, float startY, float stopX, float stopY) {
    return null;
  }
}
