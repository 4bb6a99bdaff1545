package com.ixlevio.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that comes to rest on whole items: item n sits at scroll position
 * n * itemWidth. Subclasses set maxItem (the number of items) and itemWidth as they add items.
 * Letting go snaps to the nearest item; a fling moves one item in its direction.
 */
public class HorizontalSnapView extends HorizontalScrollView {
	
	public int maxItem = 0;
	public int itemWidth = 0;
	
	private boolean flung;
	
	public HorizontalSnapView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) flung = false;
		
		// super may call fling on ACTION_UP.
		boolean handled = super.onTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung)
			snapToItem(Math.round((float) getScrollX() / itemWidth));
		return handled;
	}
	
	@Override
	public void fling(int velocityX) {
		flung = true;
		// The next item edge in the fling's direction.
		float position = (float) getScrollX() / itemWidth;
		snapToItem((int) (velocityX > 0 ? Math.ceil(position) : Math.floor(position)));
	}
	
	/** Does nothing until there are items; the position is clamped to the first and last. */
	private void snapToItem(int item) {
		if (itemWidth <= 0 || maxItem <= 0) return;
		item = Math.max(0, Math.min(item, maxItem - 1));
		smoothScrollTo(item * itemWidth, 0);
	}
	
}
