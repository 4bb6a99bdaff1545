package com.ixlevio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView with a header above its first row. Pulling down while the list is at its top opens the
 * header; letting go once it is open far enough shows a spinner in it and calls the
 * OnRefreshListener, until onRefreshComplete closes it again. Item click positions count rows of
 * the adapter only, not the header.
 */
public class PullToRefreshListView extends ListView {
	
	public interface OnRefreshListener {
		public void onRefresh();
	}
	
	private OnRefreshListener onRefreshListener;
	private FrameLayout header;
	private ProgressBar spinner;
	private boolean refreshing = false;
	private boolean pulling = false;
	private float pullStartY;
	// How far (in pixels) the header must be pulled open to refresh.
	private int refreshDistance;
	
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		
		header = new FrameLayout(context);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		header.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		addHeaderView(header, null, false);
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}
	
	/** Shows the header's spinner without calling the listener. */
	public void setRefreshing() {
		refreshing = true;
		header.setPadding(0, 0, 0, 0);
		spinner.setVisibility(View.VISIBLE);
	}
	
	/** Closes the header; safe to call when no refresh is showing. */
	public void onRefreshComplete() {
		refreshing = false;
		header.setPadding(0, 0, 0, 0);
		spinner.setVisibility(View.GONE);
	}
	
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (!refreshing && !pulling && isAtTop()) {
				pulling = true;
				pullStartY = event.getY();
			}
			if (pulling) {
				// Half the finger's travel, so the header follows with some resistance.
				int pull = (int) ((event.getY() - pullStartY) / 2);
				if (pull > 0) {
					header.setPadding(0, pull, 0, 0);
					return true;
				}
				header.setPadding(0, 0, 0, 0);
				// Moving above the start scrolls the list; pulling starts again from its top.
				if (pull < 0) pulling = false;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int pulled = pulling ? header.getPaddingTop() : 0;
			pulling = false;
			if (pulled > 0) {
				header.setPadding(0, 0, 0, 0);
				if (action == MotionEvent.ACTION_UP && pulled >= refreshDistance) {
					setRefreshing();
					if (onRefreshListener != null) onRefreshListener.onRefresh();
				}
				// The list saw no movement, so it must not take this gesture for a tap on a row.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
	
}
