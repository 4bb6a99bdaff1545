package com.ixlevio.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that picks the largest text size, between its minimum and maximum, at which its text
 * fits its box: no more lines than getMaxLines(), no word wider than the box, and, once the view
 * has a height, no taller than it. Text that does not fit even at the minimum is drawn at the
 * minimum. The maximum starts as the text size and follows setTextSize.
 */
public class AutoResizeTextView extends TextView {
	
	private float maxTextSize;
	private float minTextSize = 8;
	
	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}
	
	/** Largest size in pixels; the text is set to it until the view knows its width. */
	public void setMaxTextSize(int size) {
		maxTextSize = size;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		refit();
	}
	
	/** Smallest size in pixels. */
	public void setMinTextSize(int size) {
		minTextSize = size;
		refit();
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		refit();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) refit();
	}
	
	private void refit() {
		// Called from TextView's constructor too, before maxTextSize is set.
		if (getWidth() > 0 && maxTextSize > 0)
			refitText(getText().toString(), getWidth() - getPaddingLeft() - getPaddingRight());
	}
	
	/**
	 * Sets the text size at which the text fits the given width (in pixels, inside the padding)
	 * and the view's current height.
	 */
	public void refitText(String text, int width) {
		if (width <= 0) return;
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		
		// Binary search over whole pixel sizes; lo always fits unless it is the minimum.
		int lo = (int) Math.min(minTextSize, maxTextSize);
		int hi = (int) maxTextSize;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (fits(text, mid, width, height)) lo = mid;
			else hi = mid - 1;
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}
	
	private boolean fits(String text, float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		for (String word : text.split("\\s+")) {
			if (paint.measureText(word) > width) return false;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		if (maxLines > 0 && layout.getLineCount() > maxLines) return false;
		return getHeight() <= 0 || layout.getHeight() <= height;
	}
	
}
