/*
 * A 45 dp square loading indicator: one image that spins endlessly from the constructor onward.
 * setStyleGray can swap in a gray image.
 */
package com.ixlevio.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torteren.gangster.R;

public class Spinner extends LinearLayout {
	
	private ImageView spinnerImage;

	public Spinner(Context context) {
		super(context);
		// Converts 45 dp to pixels for the screen density, e.g. 90 px at density 2.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		
		spinnerImage = new ImageView(context);
		spinnerImage.setImageResource(R.drawable.spinner);
		addView(spinnerImage);
			
		// Pivots at the image centre, 45,45 px in that example. Width and height are equal, so
		// passing the halves in either order gives the same point.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, height / 2, width / 2);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		// One full turn per second at constant speed, repeating indefinitely.
		anim.setDuration(1000);
		spinnerImage.startAnimation(anim);
	}
	
	public void setStyleGray() {
		// Changes only the drawable; the rotation already started on this view is not touched
		// here.
		spinnerImage.setImageResource(R.drawable.spinner_gray);
	}

}
