/*
 * Builds a telephone-style keypad of twelve KeypadButton children in a grid of four rows and three
 * columns, sized from the width and height given to the constructor. Each child is placed inside
 * this RelativeLayout by its top and left margins. Each child also gets its own button handler,
 * which calls onButtonClick with a fixed ButtonType. onButtonClick passes that type to the one
 * KeypadHandler set through setHandler, so a caller gets one callback per press or auto-repeat
 * tick, naming the key.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Rows read 1 2 3, then 4 5 6, then 7 8 9, then PLUS, 0 and DELETE.
 */
public class Keypad extends RelativeLayout {
	//
	//	PROTECTED FIELDS
	//
	protected KeypadHandler handler;
	
	//
	//	PRIVATE FIELDS
	//
	private final Keypad self = this;
	private Context context;
	private KeypadButton keypadButton1;
	private KeypadButton keypadButton2;
	private KeypadButton keypadButton3;
	private KeypadButton keypadButton4;
	private KeypadButton keypadButton5;
	private KeypadButton keypadButton6;
	private KeypadButton keypadButton7;
	private KeypadButton keypadButton8;
	private KeypadButton keypadButton9;
	private KeypadButton keypadButtonPlus;
	private KeypadButton keypadButton0;
	private KeypadButton keypadButtonDelete;
	
	
	//*****************************************************
	//	CONSTRUCTORS
	//-----------------------------------------------------
	public Keypad(Context context, int width, int height) {
		super(context);
		// Save context
		this.context = context;
		
		// Set properties
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		// Determine buton size and margins
		int buttonWidth = (int)(width * 0.99 / 3.0);
		// Each button takes 99% of a third of the width and 98% of a quarter of the height,
		// truncated to whole pixels, and the leftover becomes the gaps. For 320 x 480 the buttons
		// are 105 x 117 (316.8 / 3 = 105.6, 470.4 / 4 = 117.6), the horizontal gap is (320 - 315)
		// / 2 = 2 and the vertical gap is (480 - 468) / 3 = 4.
		int buttonHeight = (int)(height * 0.98 / 4.0);
		// Integer division can leave a spare pixel at the edge: with width 320 the third column
		// ends at 214 + 105 = 319.
		int buttonSpacingX = (width - (buttonWidth * 3)) / 2;
		int buttonSpacingY = (height - (buttonHeight * 4)) / 3;
		int row1 = 0;
		// Offsets are whole multiples of button size plus gap; for 320 x 480 the rows start at 0,
		// 121, 242 and 363 and the columns at 0, 107 and 214.
		int row2 = buttonHeight + buttonSpacingY;
		int row3 = (buttonHeight * 2) + (buttonSpacingY * 2);
		int row4 = (buttonHeight * 3) + (buttonSpacingY * 3);
		int column1 = 0;
		int column2 = buttonWidth + buttonSpacingX;
		int column3 = (buttonWidth * 2) + (buttonSpacingX * 2);
		
		// Button #1
		keypadButton1 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.ONE);
		// The constructor's ButtonType only sets the label, and this handler's type decides what
		// the keypad reports, so the two must match for every key.
		keypadButton1.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				// Inside the anonymous handler, this would name the handler object, so the self
				// field reaches the keypad's private onButtonClick.
				self.onButtonClick(KeypadButton.ButtonType.ONE);
			}
		});
		// Copying the child's params keeps the width and height set in its constructor. The added
		// top and left margins place it in the grid, since a child with no rules sits at the
		// top-left corner.
		RelativeLayout.LayoutParams lpKeypadButton1 = new RelativeLayout.LayoutParams(keypadButton1.getLayoutParams());
		lpKeypadButton1.setMargins(column1, row1, 0, 0);
		addView(keypadButton1, lpKeypadButton1);
		
		// Button #2
		keypadButton2 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.TWO);
		keypadButton2.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.TWO);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton2 = new RelativeLayout.LayoutParams(keypadButton2.getLayoutParams());
		lpKeypadButton2.setMargins(column2, row1, 0, 0);
		addView(keypadButton2, lpKeypadButton2);
		
		// Button #3
		keypadButton3 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.THREE);
		// Here the params are copied before the handler is set; the order does not matter because
		// the handler does not touch the layout.
		RelativeLayout.LayoutParams lpKeypadButton3 = new RelativeLayout.LayoutParams(keypadButton3.getLayoutParams());
		keypadButton3.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.THREE);
			}
		});
		lpKeypadButton3.setMargins(column3, row1, 0, 0);
		addView(keypadButton3, lpKeypadButton3);
		
		// Button #4
		keypadButton4 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.FOUR);
		keypadButton4.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.FOUR);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton4 = new RelativeLayout.LayoutParams(keypadButton4.getLayoutParams());
		lpKeypadButton4.setMargins(column1, row2, 0, 0);
		addView(keypadButton4, lpKeypadButton4);
		
		// Button #5
		keypadButton5 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.FIVE);
		keypadButton5.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.FIVE);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton5 = new RelativeLayout.LayoutParams(keypadButton5.getLayoutParams());
		lpKeypadButton5.setMargins(column2, row2, 0, 0);
		addView(keypadButton5, lpKeypadButton5);
		
		// Button #6
		keypadButton6 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.SIX);
		keypadButton6.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.SIX);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton6 = new RelativeLayout.LayoutParams(keypadButton6.getLayoutParams());
		lpKeypadButton6.setMargins(column3, row2, 0, 0);
		addView(keypadButton6, lpKeypadButton6);
		
		// Button #7
		keypadButton7 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.SEVEN);
		keypadButton7.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.SEVEN);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton7 = new RelativeLayout.LayoutParams(keypadButton7.getLayoutParams());
		lpKeypadButton7.setMargins(column1, row3, 0, 0);
		addView(keypadButton7, lpKeypadButton7);
		
		// Button #8
		keypadButton8 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.EIGHT);
		keypadButton8.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.EIGHT);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton8 = new RelativeLayout.LayoutParams(keypadButton8.getLayoutParams());
		lpKeypadButton8.setMargins(column2, row3, 0, 0);
		addView(keypadButton8, lpKeypadButton8);
		
		// Button #9
		keypadButton9 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.NINE);
		keypadButton9.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.NINE);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton9 = new RelativeLayout.LayoutParams(keypadButton9.getLayoutParams());
		lpKeypadButton9.setMargins(column3, row3, 0, 0);
		addView(keypadButton9, lpKeypadButton9);
		
		// Button PLUS
		keypadButtonPlus = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.PLUS);
		keypadButtonPlus.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.PLUS);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButtonPlus = new RelativeLayout.LayoutParams(keypadButtonPlus.getLayoutParams());
		lpKeypadButtonPlus.setMargins(column1, row4, 0, 0);
		addView(keypadButtonPlus, lpKeypadButtonPlus);
		
		// Button 0
		keypadButton0 = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.ZERO);
		keypadButton0.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.ZERO);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButton0 = new RelativeLayout.LayoutParams(keypadButton0.getLayoutParams());
		lpKeypadButton0.setMargins(column2, row4, 0, 0);
		addView(keypadButton0, lpKeypadButton0);
		
		// Button DELETE
		keypadButtonDelete = new KeypadButton(context, buttonWidth, buttonHeight, KeypadButton.ButtonType.DELETE);
		keypadButtonDelete.setHandler(new KeypadButtonHandler() {
			@Override
			public void onClick() {
				self.onButtonClick(KeypadButton.ButtonType.DELETE);
			}
		});
		RelativeLayout.LayoutParams lpKeypadButtonDelete = new RelativeLayout.LayoutParams(keypadButtonDelete.getLayoutParams());
		lpKeypadButtonDelete.setMargins(column3, row4, 0, 0);
		addView(keypadButtonDelete, lpKeypadButtonDelete);	}
	
	//
	//	PUBLIC METHODS
	//
	public void setHandler(KeypadHandler handler) {
		// Replaces any earlier handler; passing null stops presses from being reported.
		this.handler = handler;
	}
	
	//
	//	PRIVATE METHODS
	//
	private void onButtonClick(KeypadButton.ButtonType buttonType) {
		// A press made before a handler is set is ignored, not queued.
		if (handler != null) {
			handler.onClick(buttonType);
		}
	}
}
