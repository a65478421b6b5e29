/*
 * A text view that, when inflated from XML, reads two link color strings from the styled
 * attributes and exposes them through getters.
 */
package net.zalrifen.games.html;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.AttrIds;

public class CustomTextView extends AppCompatTextView {

	private String linkColorText;
	private String linkColorPressed;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	/**
	 * Reads the link colors from the XML attributes
	 */
	private void initAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					AttrIds.menuAttrs);
			// Index 1 of the attribute array holds the normal link color and index 0 the pressed
			// one; each stays null when its attribute is absent, and both stay null when attrs is
			// null.
			linkColorText = a.getString(1);
			linkColorPressed = a.getString(0);
			a.recycle();
		}
	}

	public String getLinkColorPressed() {
		return linkColorPressed;
	}

	public String getLinkColorText() {
		return linkColorText;
	}
}
