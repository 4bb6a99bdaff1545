package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

/**
 * Checkbox drawn as a square box the height of the widget, with a label to its right. The label's
 * width is recalculated from its text.
 */
public class CheckBox extends RelativeLayout
{
	private AutoResizeTextView textLabel;
	private ImageView imageBox;

	private int widgetWidth;
	private int widgetHeight;
	
	public boolean isChecked = false;
	/**
	 * Kept separate from the view's enabled flag; touch handling reads only this field.
	 */
	public boolean isEnabled = true;
	
	public CheckBox(Context context, int vwidth, int vheight)
	{
		super(context);
		setLayoutParams(new RelativeLayout.LayoutParams(vwidth, vheight));
		
		widgetWidth = vwidth;
		widgetHeight = vheight;

		imageBox = new ImageView(context);
		RelativeLayout.LayoutParams lpImageBox = new RelativeLayout.LayoutParams(vheight, vheight);
		lpImageBox.addRule(RelativeLayout.CENTER_VERTICAL);
		imageBox.setScaleType(ImageView.ScaleType.FIT_XY);
		imageBox.setImageResource(R.drawable.checkbox);
		addView(imageBox, lpImageBox);

    	textLabel = new AutoResizeTextView(context);
		textLabel.setGravity(Gravity.CENTER_VERTICAL);
		textLabel.setMaxTextSize((int)(vheight*0.6));
		RelativeLayout.LayoutParams lpTextLabel = new RelativeLayout.LayoutParams(vwidth-vheight, vheight);
		lpTextLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(textLabel, lpTextLabel);
    	
    	// Assign the default checkbox state.
		setChecked(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
    {
		// Only handle selection when released.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			this.playSoundEffect(SoundEffectConstants.CLICK);
			
			// Allow toggling checkbox only if enabled.
			// NOTE: We play the button sound, in case the user tried to press it (give feedback).
			// This means it wouldn't make sense to put this call inside the conditional below.
			if (isEnabled) {
				// Toggle checked state by selecting the opposite current value.
				if (isChecked) {
					setChecked(false);
				} else {
					setChecked(true);
				}
			}
		}
		
		// Capture all events on the button, including movements.
		return true;
    }
	
	/**
	 * super is not called, so the view stays enabled and still receives touches and plays the
	 * click sound.
	 */
	@Override
	public void setEnabled(boolean isEnabled) {
		// This allows us to keep track of checkbox enabled/disabled state,
		// to be taken into account even while handling touch events.
		this.isEnabled = isEnabled;
	}
	
	public void setLabel(String text)
	{
		textLabel.setText(text);
		positionControls();
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;

		if (isChecked) {
            textLabel.setTextColor(Color.rgb(75, 80, 89));
            imageBox.setImageResource(R.drawable.checkbox_checked);
		} else {
            textLabel.setTextColor(Color.rgb(165, 170, 178));
            imageBox.setImageResource(R.drawable.checkbox);
		}
	}

	/**
	 * Fits the text into the width beside the box, then measures it at the resulting size. For a
	 * 300x40 widget with text measuring 180, the label becomes 170 wide and the widget 220.
	 */
	private void positionControls() {
		// Measure size of label text to make sure it will fit in the text label.
		int maxWidth = widgetWidth - widgetHeight;
		textLabel.refitText(textLabel.getText().toString(), maxWidth);

        Paint measure = new Paint();
        measure.setTextSize(textLabel.getTextSize());
        int fullTextWidth = (int)(measure.measureText(textLabel.getText().toString()));

		RelativeLayout.LayoutParams lpTextLabel = new RelativeLayout.LayoutParams(fullTextWidth - 10, widgetHeight);
		lpTextLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textLabel.setLayoutParams(lpTextLabel);

		// Adjust checkbox size to wrap around the contents.
		RelativeLayout.LayoutParams lpWidget = new RelativeLayout.LayoutParams(fullTextWidth + widgetHeight, widgetHeight);
		// Replaces the constructor's params. widgetWidth is not updated, so later refits still use
		// the original width.
		setLayoutParams(lpWidget);
	}
}
