/*
 * Draws one keypad key: a large digit or symbol above a smaller row of letters, or an image for
 * DELETE. It also turns touches into clicks. A press swaps in the pressed background and calls the
 * handler at once. Holding starts a java.util.Timer that, after 500 ms, posts another click to the
 * UI thread every 50 ms until the finger lifts or the gesture is cancelled.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

import java.util.Timer;
import java.util.TimerTask;

public class KeypadButton extends RelativeLayout {
	//
	//	PUBLIC ENUMERATIONS
	//
	public enum ButtonType {
		PLUS,
		DELETE,
		ZERO,
		ONE,
		TWO,
		THREE,
		FOUR,
		FIVE,
		SIX,
		SEVEN,
		EIGHT,
		NINE
	}
	
	//
	//	PROTECTED FIELDS
	//
	protected KeypadButtonHandler handler;
	
	//
	//	PRIVATE FIELDS
	//
	private boolean isTouching = false;
	private Context context;
	/**
	 * Created on each press and set to null on release; a cancelled java.util.Timer cannot take
	 * new tasks, so each press needs a new one.
	 */
	private Timer touchTimer;
	private int widgetWidth;
	private int widgetHeight;
	private AutoResizeTextView textNumber;
	private AutoResizeTextView textLetters;
	
	//*****************************************************
	//	CONSTRUCTORS
	//-----------------------------------------------------
	public KeypadButton(Context context, int width, int height, ButtonType buttonType) {
		super(context);
		// Save context
		this.context = context;
		
		// Set properties
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		widgetWidth = width;
		widgetHeight = height;
				
		// Set background
		setBackgroundResource(R.drawable.button_keypad);
		
		// Main text
		textNumber = new AutoResizeTextView(context);
		// The digit box is 60% of the height and is pulled up by 8%. The letters box is 40% of the
		// height and starts at 47%. For height 117 the digit box is 70 px tall with a -9 px top
		// margin, the letters box is 46 px tall at top 54, and the max text sizes are 58 and 29.
		RelativeLayout.LayoutParams lpTextNumber = new RelativeLayout.LayoutParams(width, (int)(height * 0.6));
		lpTextNumber.setMargins(0, -(int)(height * 0.08), 0, 0);
		textNumber.setLayoutParams(lpTextNumber);
		textNumber.setTypeface(Typeface.DEFAULT_BOLD);
		textNumber.setGravity(Gravity.CENTER);
		textNumber.setMaxLines(1);
		textNumber.setTextColor(Color.rgb(92, 120, 163));
		textNumber.setMaxTextSize((int)(height * 0.5));
		addView(textNumber);
		
		// Letters text
		textLetters = new AutoResizeTextView(context);
		RelativeLayout.LayoutParams lpTextLetters = new RelativeLayout.LayoutParams(width, (int)(height * 0.4));
		lpTextLetters.setMargins(0, (int)(height * 0.47), 0, 0);
		textLetters.setLayoutParams(lpTextLetters);
		textLetters.setTypeface(Typeface.DEFAULT_BOLD);
		textLetters.setGravity(Gravity.CENTER);
		textLetters.setMaxLines(1);
		textLetters.setTextColor(Color.rgb(145, 157, 176));
		textLetters.setMaxTextSize((int)(height * 0.25));
		addView(textLetters);
		
		// Set type
		setButtonType(buttonType);
	}
	
	//
	//	OVERLOADED METHODS
	//
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// UP and CANCEL are handled alike, so a gesture taken over by a parent still stops the
		// repeat; other actions change nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setBackgroundResource(R.drawable.button_keypad);
			isTouching = false;
			startTouchTimer(false);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundResource(R.drawable.button_keypad);
			isTouching = false;
			startTouchTimer(false);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundResource(R.drawable.button_keypad_pressed);
			isTouching = true;
			startTouchTimer(true);
			
			// Fire click event
			if (handler != null) {
				handler.onClick();
			}
		}
		
		// Returning true, including for DOWN, makes Android send the later UP or CANCEL to this
		// view.
		return true;
	}
	
	//
	//	PUBLIC METHODS
	//
	public void setHandler(KeypadButtonHandler handler) {
		this.handler = handler;
	}
	
	public void setButtonType(ButtonType buttonType) {
		switch(buttonType) {
			// Set text
			case PLUS:
				textNumber.setText("+");
				textLetters.setText("");
				break;
			case DELETE:
				textNumber.setText("");
				textLetters.setText("");
				// DELETE shows an image, added as a new child over the empty text views.
				setButtonImage(R.drawable.button_keypad_delete);
				break;
			case ZERO:
				textNumber.setText("0");
				textLetters.setText("");
				break;
			case ONE:
				textNumber.setText("1");
				textLetters.setText("");
				break;
			case TWO:
				textNumber.setText("2");
				textLetters.setText("ABC");
				break;
			case THREE:
				textNumber.setText("3");
				textLetters.setText("DEF");
				break;
			case FOUR:
				textNumber.setText("4");
				textLetters.setText("GHI");
				break;
			case FIVE:
				textNumber.setText("5");
				textLetters.setText("JKL");
				break;
			case SIX:
				textNumber.setText("6");
				textLetters.setText("MNO");
				break;
			case SEVEN:
				textNumber.setText("7");
				textLetters.setText("PQRS");
				break;
			case EIGHT:
				textNumber.setText("8");
				textLetters.setText("TUV");
				break;
			case NINE:
				textNumber.setText("9");
				textLetters.setText("WXYZ");
				break;
		}
	}
	
	//
	//	PRIVATE METHODS
	//
	private void setButtonImage(int resid) {
		ImageView image = new ImageView(context);
		// The image is a square of 80% of the widget height, centered, whatever the button's
		// width.
		RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams((int)(widgetHeight * 0.8), (int)(widgetHeight * 0.8));
		lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setLayoutParams(lpImage);
		image.setImageResource(resid);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(image);
	}
	
	private void startTouchTimer(boolean start) {
		if (start) {
			// Cancel timer if running
			if (touchTimer == null) {
				touchTimer = new Timer();
			} else {
				touchTimer.cancel();
				touchTimer = new Timer();
			}
			
			// Start timer
			touchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Fire click on the main thread, like a press
					post(new Runnable() {
						public void run() {
							if (handler != null) {
								handler.onClick();
							}
						}
					});
				}
			}, 500, 50);
		} else {
			// Cancel timer
			if (touchTimer != null) {
				// purge drops the cancelled task and null marks that no repeat is running, so the
				// next press builds a new timer.
				touchTimer.cancel();
				touchTimer.purge();
				touchTimer = null;
			}
		}
	}
}
