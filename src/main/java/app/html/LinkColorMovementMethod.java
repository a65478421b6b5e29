/*
 * Lets a TextView's links show a pressed color. A down event on a ClickableSpan recolors it and
 * remembers it. An up event on that same span fires its click and puts the normal color back. An
 * up away from it, or a cancel, only restores the color. The link colors of a CustomTextView
 * override the colors this object holds. The normal color otherwise falls back to the widget's
 * current text color, because textColor is always 0. A single shared instance keeps the pressed
 * span between calls, across every widget that uses it.
 */
package app.html;

import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.core.AppLog;

import net.zalrifen.games.html.CustomTextView;

/**
 * Tracks one pressed span at a time. Each recolor adds a new ForegroundColorSpan over the link's
 * range.
 */
public class LinkColorMovementMethod extends LinkMovementMethod {
    private final int pressedColor;
    private ClickableSpan pressedSpan;
    /**
     * Lazily created and shared by both factories; the fields are not synchronized.
     */
    private static LinkColorMovementMethod instance;
    private final int textColor;

    public LinkColorMovementMethod() {
        pressedColor = Color.parseColor("#ff9900");
        // 0 here makes onTouchEvent use the widget's current text color.
        textColor = 0;
    }

    public LinkColorMovementMethod(String pressedColor) {
        this.pressedColor = Color.parseColor(pressedColor);
        textColor = 0;
    }

    private void applyColor(Spannable spannable, ClickableSpan span, int color) {
        spannable.setSpan(new ForegroundColorSpan(color), spannable.getSpanStart(span), spannable.getSpanEnd(span),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The color takes effect only if it creates the instance; a later call with a different color
     * returns the existing instance unchanged.
     */
    public static MovementMethod getInstanceForColor(String color) {
        if (instance == null) {
            instance = new LinkColorMovementMethod(color);
        }
        return instance;
    }

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkColorMovementMethod();
        }
        return instance;
    }

    // Colors a link while it is pressed and restores its color when released.
    @Override
    public boolean onTouchEvent(TextView widget, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        String colorLinkText = null;
        String colorLinkPressed = null;
        // Colors set on a CustomTextView replace the instance's colors for this event only.
        if (widget instanceof CustomTextView) {
            CustomTextView customTextView = (CustomTextView) widget;
            colorLinkText = customTextView.getLinkColorText();
            colorLinkPressed = customTextView.getLinkColorPressed();
            AppLog.logInfo("app18", "colorLinkText = " + colorLinkText);
            AppLog.logInfo("app18", "colorLinkPressed = " + colorLinkPressed);
        }
        int colorTextOverride;
        if (colorLinkText != null) {
            colorTextOverride = Color.parseColor(colorLinkText);
        } else {
            colorTextOverride = textColor;
            if (colorTextOverride == 0) {
                colorTextOverride = widget.getCurrentTextColor();
            }
        }
        // The pressed color comes from the widget when it sets one, otherwise from the
        // constructor.
        int colorOverride = colorLinkPressed != null ? Color.parseColor(colorLinkPressed) : pressedColor;
        // A cancel restores the color of any link still marked as pressed.
        if (action == MotionEvent.ACTION_CANCEL && this.pressedSpan != null) {
            applyColor(spannable, this.pressedSpan, colorTextOverride);
            this.pressedSpan = null;
            widget.invalidate();
        }
        // Every action other than up and down then goes to the superclass.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Touch coordinates become layout coordinates by removing the padding and adding the
            // scroll offset, and are then mapped to a character offset.
            int x2 = x - widget.getTotalPaddingLeft();
            int y2 = y - widget.getTotalPaddingTop();
            int x3 = x2 + widget.getScrollX();
            int y3 = y2 + widget.getScrollY();
            Layout layout = widget.getLayout();
            // If several clickable spans cover the touched character, only the first one returned
            // is used.
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y3), x3);
            ClickableSpan[] spans = spannable.getSpans(off, off, ClickableSpan.class);
            if (spans.length != 0) {
                ClickableSpan span = spans[0];
                // Down and up events over a link are consumed by the true return below, so the
                // superclass never sees them.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP) {
                        // The click fires only when the release lands on the span that got the
                        // down event. Releasing on another link restores the old one instead.
                        if (span == this.pressedSpan) {
                            span.onClick(widget);
                        } else if (this.pressedSpan != null) {
                            applyColor(spannable, this.pressedSpan, colorTextOverride);
                        }
                        // The released link gets the normal color again whether or not it was
                        // clicked.
                        applyColor(spannable, span, colorTextOverride);
                        this.pressedSpan = null;
                        widget.invalidate();
                    }
                } else {
                    this.pressedSpan = span;
                    applyColor(spannable, span, colorOverride);
                    widget.invalidate();
                }
                return true;
            }
            // An up or down that lands outside any link clears the pressed state before the event
            // goes to the superclass.
            ClickableSpan clickableSpan = this.pressedSpan;
            if (clickableSpan != null) {
                applyColor(spannable, clickableSpan, colorTextOverride);
                this.pressedSpan = null;
                widget.invalidate();
            }
        }
        return super.onTouchEvent(widget, spannable, event);
    }
}
