/*
 * Draws a payment button: a centered horizontal row holding a translated caption and a logo image,
 * over a background that changes while pressed. Every touch is consumed. Unless setEnabled(false)
 * was called, lifting the finger plays the click sound and calls handler.onClick. setEnabled
 * switches the caption colour and the background between the normal and disabled looks.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;
import com.ixlevio.widgets.Spinner;

public class PayPalButton extends RelativeLayout {

	//
	//	PROTECTED FIELDS
	//
	protected LinearLayout itemsLayout;
	protected ActionButtonHandler handler;
	
	//
	//	PRIVATE FIELDS
	//
	private int buttonWidth;
	private int buttonHeight;
	/**
	 * Set only by setEnabled. onTouchEvent reads this field, not the View enabled state, and
	 * setEnabled does not call super.
	 */
	private boolean disabled = false;
	private AutoResizeTextView textTitle;
	private ImageView imageIcon;
	private Spinner spinner;
	
	//*****************************************************
	//	CONSTRUCTORS
	//-----------------------------------------------------
	public PayPalButton(Context context, int width, int height) {
		super(context);
		// Set properties
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		setBackgroundResource(R.drawable.button_paypal_bg);
		buttonWidth = width;
		buttonHeight = height;
		
		// Set padding
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12 / 2, getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);
		
		// Create items layout
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams lpItems = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpItems.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(itemsLayout, lpItems);
		
		// Add title text
		textTitle = new AutoResizeTextView(context);
		textTitle.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setMaxLines(1);
		textTitle.setTextColor(Color.GRAY);
		textTitle.setMaxTextSize((int)(height * 0.4));
		textTitle.setText(AppController.singleton.translate("purchase_credits_with"));
		itemsLayout.addView(textTitle);
		
		// Determine icon size
		int iconHeight = height - (getPaddingTop() + getPaddingBottom());
		int iconWidth = (int)(3.9 * iconHeight);
		
		// Add icon
		imageIcon = new ImageView(context);
		// addView below replaces these params with lpIcon.
		imageIcon.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
		imageIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		imageIcon.setImageResource(R.drawable.paypal_logo);
		LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(iconWidth, iconHeight);
		lpIcon.setMargins((int)(iconWidth * 0.1), 0, 0, 0);
		itemsLayout.addView(imageIcon, lpIcon);
	}
	
	//
	//	OVERLOADED METHODS
	//
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, touches are still consumed but change nothing, so they do not reach
		// parent views.
		if (!disabled) {
			// The click fires when the finger lifts, not when it presses.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				setBackgroundResource(R.drawable.button_paypal_bg);
				
				// Fire click
				if (handler != null) {
					handler.onClick();
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				setBackgroundResource(R.drawable.button_paypal_bg);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setBackgroundResource(R.drawable.button_paypal_selected_bg);
			}
		}
		
		// Returning true, including for DOWN, keeps later UP and CANCEL events coming to this
		// view.
		return true;
	}
	
	//
	//	PUBLIC METHODS
	//
	public void setHandler(ActionButtonHandler handler) {
		this.handler = handler;
	}
	
	public void setText(String text) {
		textTitle.setText(text);
		positionElements();
	}
	
	public void setIcon(int resid) {
		imageIcon.setImageResource(resid);
		// Shows the icon in case it was hidden; the new image keeps the icon size fixed in the
		// constructor.
		imageIcon.setVisibility(View.VISIBLE);
		positionElements();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			disabled = false;
			textTitle.setTextColor(Color.GRAY);
			setBackgroundResource(R.drawable.button_paypal_bg);
		} else {
			disabled = true;
			textTitle.setTextColor(Color.argb(100, 255, 255, 255));
			setBackgroundResource(R.drawable.button_disabled);
		}
	}
	
	//
	//	PRIVATE METHODS
	//
	private void positionElements() {
	}
}
