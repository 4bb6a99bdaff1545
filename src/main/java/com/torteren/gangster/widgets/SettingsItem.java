/*
 * Builds a tappable settings row with an icon on the left, an optional arrow on the right, and a
 * title with an optional subtitle between them. The row is tinted on press and cleared on release
 * or cancel. Release also calls the SettingsItemHandler if one is set. Setting either text re-runs
 * positionLabels, which hides an empty subtitle and moves the title to the middle. The font loads
 * through AppController.singleton, which must exist before a row is built.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

public class SettingsItem extends RelativeLayout {
    ImageView icon;
    ImageView arrow;
    AutoResizeTextView label;
    AutoResizeTextView subLabel;
    int itemHeight;
    protected SettingsItemHandler handler;

    public SettingsItem(Context context, int width, int height) {
        super(context);
        itemHeight = height;

        // Setup the icon.
        icon = new ImageView(context);
        // The icon and the arrow are squares of 60% of the row height, inset 20% from their edges;
        // in a 100-pixel row the icon spans x 20 to 80.
        LayoutParams lpIcon = new LayoutParams((int)(height * .6), (int)(height * .6));
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        lpIcon.setMargins((int)(height * .2), 0, 0, 0);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, lpIcon);

        // Setup the navigation arrow.
        arrow = new ImageView(context);
        LayoutParams lpArrow = new LayoutParams((int)(height * .6), (int)(height * .6));
        lpArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpArrow.addRule(RelativeLayout.CENTER_VERTICAL);
        lpArrow.setMargins(0, 0, (int)(height * .2), 0);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        arrow.setImageResource(R.drawable.cell_arrow);
        arrow.setVisibility(View.INVISIBLE);
        addView(arrow, lpArrow);

        // Setup the label.
        int labelWidth = width - (height * 2);
        int labelHeight = (int)(height * .4);
        LayoutParams lpLabel = new LayoutParams(labelWidth, labelHeight);
        lpLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The title starts 10% down, spanning 10 to 50 in a 100-pixel row, above the subtitle.
        lpLabel.setMargins(height, (int)(height * .1), 0, 0);
        label = new AutoResizeTextView(context);
        label.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        label.setLayoutParams(lpLabel);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMaxLines(1);
        label.setTextColor(Color.rgb(111, 134, 164));
        // The maximum text sizes are 20 dp for the title and 15 dp for the subtitle, converted to
        // pixels for this screen.
        label.setMaxTextSize((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics())));
        addView(label);

        // Setup the sublabel.
        LayoutParams lpSubLabel = new LayoutParams(labelWidth, labelHeight);
        lpSubLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The subtitle starts at half height, spanning 50 to 90 in a 100-pixel row.
        lpSubLabel.setMargins(height, height / 2, 0, 0);
        subLabel = new AutoResizeTextView(context);
        subLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        subLabel.setLayoutParams(lpSubLabel);
        subLabel.setGravity(Gravity.CENTER_VERTICAL);
        subLabel.setMaxLines(1);
        subLabel.setTextColor(Color.argb(170, 111, 134, 164));
        subLabel.setMaxTextSize((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics())));
        addView(subLabel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for every event keeps the row receiving the gesture until its ACTION_UP
        // or ACTION_CANCEL.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            playSoundEffect(SoundEffectConstants.CLICK);
            setBackgroundColor(Color.TRANSPARENT);
            if (handler != null)
                handler.onClick();
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setBackgroundColor(Color.argb(50, 47, 159, 233));
        }
        return true;
    }

    public void displayArrow(boolean display) {
        if (display)
            arrow.setVisibility(View.VISIBLE);
        else
            arrow.setVisibility(View.INVISIBLE);
    }

    private void positionLabels() {
        LayoutParams lpLabel = (LayoutParams)label.getLayoutParams();
        // With no subtitle, the title moves to 30% down, spanning 30 to 70 in a 100-pixel row,
        // which centres it. A non-empty subtitle restores the 10% offset.
        if (subLabel.getText().length() == 0) {
            subLabel.setVisibility(View.INVISIBLE);
            lpLabel.setMargins(itemHeight, (int)(itemHeight * .3), 0, 0);
            label.setLayoutParams(lpLabel);
        } else {
            subLabel.setVisibility(View.VISIBLE);
            lpLabel.setMargins(itemHeight, (int)(itemHeight * .1), 0, 0);
            label.setLayoutParams(lpLabel);
        }
    }

    public void setHandler(SettingsItemHandler newHandler) {
        handler = newHandler;
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setLabel(String text) {
        label.setText(text);
        positionLabels();
    }

    public void setSubLabel(String text) {
        subLabel.setText(text);
        positionLabels();
    }
}
