package app.popup;

/**
 * Where a popup goes: positioned is true when it must be shown at x/y (above the anchor) rather
 * than dropped down under it.
 */
public class PopupPosition {
    public final boolean positioned;
    public final int x;
    public final int y;

    public PopupPosition(boolean positioned, int x, int y) {
        this.positioned = positioned;
        this.x = x;
        this.y = y;
    }
}
