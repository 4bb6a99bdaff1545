package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width so the image keeps its aspect ratio. For example a
 * 600x200 drawable in a view 300 wide makes the view 300x100.
 */
public class AspectRatioImageView extends ImageView {
	
	public AspectRatioImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// No ratio or no width to start from: measure as a plain ImageView.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
	
}
