/*
 * A fixed-size tappable text link: one centred, single-line, auto-resizing text view that calls a
 * registered handler when the finger lifts. Callers supply the text and the handler after
 * construction; with no handler, taps are consumed and do nothing.
 */
package com.ixlevio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;

public class LabelLink extends RelativeLayout {
	
	protected LabelLinkHandler handler;
	private AutoResizeTextView textTitle;
	
	public LabelLink(Context context, int width, int height) {
		super(context);
		this.setLayoutParams(new LayoutParams(width, height));
		
		LayoutParams lpTitleText = new LayoutParams(width, height);
		lpTitleText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textTitle = new AutoResizeTextView(context);
		textTitle.setLayoutParams(lpTitleText);
		textTitle.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setMaxLines(1);
		
		textTitle.setTextColor(Color.argb(165, 255, 255, 255));
		// Caps the font at half the view height, so a height of 80 px allows at most 40.
		textTitle.setMaxTextSize((int)(height * 0.5));
		
		this.addView(textTitle);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		// Only the finger lift triggers the click. Returning true for every action keeps the view
		// receiving the rest of the gesture after the down event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (handler != null) {
				handler.onClick();
			}
	    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	
	    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	
	    }
	   return true;
	}
	
	public void setHandler(LabelLinkHandler handler) {
		this.handler = handler;
	}
	
	public void setText(String text) {
		textTitle.setText(text);
	}
}
