package app.text;

import android.graphics.Paint;

import app.graphics.PaintFactory;

public class PaintHolder implements PaintFactory {

  private final Paint paint;

  public PaintHolder(Paint paint) {
    this.paint = paint;
  }

  @Override
  public Paint getPaint() {
    return paint;
  }

  @Override
  public Paint createPaint(int type, float startX, float startY, float stopX, float stopY) {
    return null;
  }
}
