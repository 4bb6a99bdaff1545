/*
 * Draws a radio button as a square state image with a text label beside it, coloured by checked
 * state. A tap on an enabled, unchecked button checks it and tells the listener. Tapping a checked
 * button changes nothing, so unchecking is left to callers of setChecked. setLabel refits the
 * text, places the label right of the image and shrinks the whole widget to the image plus the
 * measured text.
 */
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

public class RadioButton extends RelativeLayout {
    private AutoResizeTextView textLabel;
    private ImageView imageBox;
    public boolean isChecked = false;
    public boolean isEnabled = true;
    public int selectedTextColor = Color.WHITE;
    public int deselectedTextColor = Color.rgb(165, 170, 178);
    private RadioButtonEventListener listener;
    private int widgetWidth, widgetHeight;

    public RadioButton(Context context, int width, int height) {
        super(context);
        setLayoutParams(new LayoutParams(width, height));
        widgetWidth = width;
        widgetHeight = height;

        // Setup the box/circle.
        imageBox = new ImageView(context);
        // This fixed id is what positionControls uses to place the label right of the image.
        imageBox.setId(100);
        LayoutParams lpImageBox = new LayoutParams(height, height);
        lpImageBox.addRule(RelativeLayout.CENTER_VERTICAL);
        imageBox.setScaleType(ImageView.ScaleType.FIT_XY);
        imageBox.setImageResource(R.drawable.radio_button_off);
        addView(imageBox, lpImageBox);

        // Setup the text label.
        textLabel = new AutoResizeTextView(context);
        textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Text may grow to 55% of the widget height, for example 22 pixels for a 40-pixel button.
        textLabel.setMaxTextSize((int)(height * .55));

        LayoutParams lpTextLabel = new LayoutParams(width - height, height);
        addView(textLabel, lpTextLabel);
        setChecked(false);
    }

    public RadioButtonEventListener getEventListener() {
        return listener;
    }

    public void setEventListener(RadioButtonEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so that the later ACTION_UP arrives here. The click sound plays
        // even when the button is disabled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (!isEnabled)
                return true;
            if (isChecked)
                return true;

            if (isChecked)
                setChecked(false);
            else
                setChecked(true);

            if (listener != null)
                listener.radioButtonStateChanged(this);
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the flag that onTouchEvent checks changes; the view's own enabled state is left as
        // it was.
        isEnabled = enabled;
    }

    public void setLabel(String text) {
        textLabel.setText(text);
        positionControls();
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        if (checked) {
            textLabel.setTextColor(selectedTextColor);
            imageBox.setImageResource(R.drawable.radio_button_on);
        } else {
            textLabel.setTextColor(deselectedTextColor);
            imageBox.setImageResource(R.drawable.radio_button_off);
        }
    }

    public interface RadioButtonEventListener {
        public abstract void radioButtonStateChanged(RadioButton button);
    }

    private void positionControls() {
        // These are the constructor sizes, not the shrunk size, so every refit gets the same room
        // beside the square image.
        int availableWidth = widgetWidth - widgetHeight;
        textLabel.refitText(textLabel.getText().toString(), availableWidth);

        Paint textPaint = new Paint();
        // The label's width comes from measuring the fitted text with a plain Paint at the label's
        // current size.
        textPaint.setTextSize(textLabel.getTextSize());
        float textWidth = textPaint.measureText(textLabel.getText().toString());

        // Worked example for height 40 and text measuring 120: the label is 110 wide with a
        // 10-pixel left margin, and the widget becomes 160 by 40.
        LayoutParams lpTextLabel = new LayoutParams((int)textWidth - 10, widgetHeight);
        lpTextLabel.setMargins(widgetHeight / 4, 0, 0, 0);
        lpTextLabel.addRule(RelativeLayout.RIGHT_OF, imageBox.getId());
        textLabel.setLayoutParams(lpTextLabel);
        setLayoutParams(new LayoutParams((int)textWidth + widgetHeight, widgetHeight));
    }
}
