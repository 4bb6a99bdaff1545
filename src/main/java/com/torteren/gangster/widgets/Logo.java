/*
 * Builds a fixed-size logo: an image with a small translated caption laid over it at a set offset.
 * All sizes are given in dp and turned into pixels using the display density, so the layout scales
 * with screen density.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;

public class Logo extends RelativeLayout {
	
	/**
	 * vendor must be non-null, because equalsIgnoreCase is called on it.
	 */
	public Logo(Context context, String vendor) {
		super(context);
		// Vendor check result is not used; the text is the same for every vendor
		vendor.equalsIgnoreCase("com.torteren.gangster");
		float logoWidth = 271;
		float logoHeight = 79;
		float textWidth = 120;
		float textHeight = 20;
		float textMarginLeft = 140;
		float textMarginTop = 53;
		String logoText = AppController.singleton.translate("label_logo_text_spoofcard");
		
		// Set properties
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logoWidth, getResources().getDisplayMetrics());
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logoHeight, getResources().getDisplayMetrics());
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		// Create logo image
		ImageView logoImage = new ImageView(context);
		// Added without params, the image wraps its content at the top-left corner.
		logoImage.setImageResource(R.drawable.logo_spoofcard);
		this.addView(logoImage);
		
		// Create logo text
		width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textWidth, getResources().getDisplayMetrics());
		height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textHeight, getResources().getDisplayMetrics());
		int marginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textMarginLeft, getResources().getDisplayMetrics());
		int marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textMarginTop, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(width, height);
		lpText.setMargins(marginLeft, marginTop, 0, 0);
		TextView textView = new TextView(context);
		// Size is set in dp, not sp, so the caption ignores the user's font scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		textView.setTextColor(Color.WHITE);
		textView.setText(logoText);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setShadowLayer(1, 1, 1, Color.BLACK);
		addView(textView, lpText);
	}
	
}
