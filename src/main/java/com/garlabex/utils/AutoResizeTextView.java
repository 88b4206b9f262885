/*
 * Fits the text on one line inside the padded box by lowering the paint size one pixel at a time,
 * starting from the size the view was created with. The search reruns on every text and size
 * change. It stops as soon as the text's width and line spacing fit, or once the size has fallen
 * to 8.
 */
package com.garlabex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, down from the size it was given, until its text fits its
 * box.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;
	private final float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the layout attributes becomes the upper bound for every later resize.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	private void resizeText(int width, int height) {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		int availableHeight = height - getPaddingTop() - getPaddingBottom();
		// Before layout the box is 0 by 0, so text changes at that point do nothing; onSizeChanged
		// runs the fit later.
		if (availableWidth <= 0 || availableHeight <= 0 || maxTextSize == 0) {
			return;
		}
		String text = getText().toString();
		float size = maxTextSize;
		getPaint().setTextSize(size);
		while (size > MIN_TEXT_SIZE && (getPaint().measureText(text) > availableWidth
				|| getPaint().getFontSpacing() > availableHeight)) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
