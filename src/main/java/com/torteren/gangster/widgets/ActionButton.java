/*
 * Builds a fixed-size touch button from three stacked children: an auto-resizing single-line
 * title, an optional square icon and a centred loading spinner. The icon and spinner start
 * invisible. positionElements lays the title out again whenever the text or icon changes: it fills
 * the whole button without an icon and sits to the icon's right with one. Touches swap between the
 * normal and pressed backgrounds and call the ActionButtonHandler on release. setEnabled and
 * setLoading share the disabled flag that makes touches do nothing.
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
import com.ixlevio.widgets.Spinner;

public class ActionButton extends RelativeLayout {
    /**
     * Callback run on each ACTION_UP while enabled; it may stay null, in which case a release only
     * plays the click sound.
     */
    protected ActionButtonHandler handler;
    private AutoResizeTextView textTitle;
    private ImageView imageIcon;
    private Spinner spinner;
    /**
     * Fixed size from the constructor; positionElements works from these values rather than from
     * measured sizes.
     */
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Set by setEnabled and, through it, by setLoading; when true, onTouchEvent ignores events but
     * still consumes them.
     */
    private boolean disabled = false;

    public ActionButton(Context context, int width, int height) {
        super(context);
        setLayoutParams(new LayoutParams(width, height));
        setBackgroundResource(R.drawable.button_action);

        buttonWidth = width;
        buttonHeight = height;

        // 6dp converted to pixels, e.g. 12px on a density-2 screen, and applied to all four sides.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        setPadding(padding, padding, padding, padding);

        textTitle = new AutoResizeTextView(context);
        textTitle.setLayoutParams(new LayoutParams(width, height));
        textTitle.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        textTitle.setGravity (Gravity.CENTER);
        textTitle.setMaxLines(1);
        textTitle.setTextColor(Color.WHITE);
        // Caps the font at 40% of the button height, e.g. 24px for a 60px button; the title may
        // shrink below that to fit one line.
        textTitle.setMaxTextSize((int) (height * 0.4));
        addView(textTitle);

        // The icon is square and as tall as the content area, so a 60px button with 12px padding
        // gives a 36x36 icon.
        int iconHeight = height - (getPaddingTop() + getPaddingBottom());
        int iconWidth = iconHeight;
        imageIcon = new ImageView(context);
        imageIcon.setLayoutParams(new LayoutParams(iconWidth, iconHeight));
        imageIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Stays hidden until setIcon; positionElements reads this visibility to choose the title
        // layout.
        imageIcon.setVisibility(View.INVISIBLE);
        addView(imageIcon);

        spinner = new Spinner(context);
        spinner.setVisibility(View.INVISIBLE);
        LayoutParams lpSpinner = new LayoutParams(spinner.getLayoutParams());
        lpSpinner.addRule(CENTER_IN_PARENT);
        addView(spinner, lpSpinner);

        // Runs with the icon still hidden, so the title starts at full button size.
        positionElements();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!disabled) {
            // Read before the background changes, because setting a background drawable can
            // replace the view's padding with the drawable's own; the value is written back on all
            // four sides below.
            int padding = getPaddingBottom();
            // The handler fires on any release, wherever the finger is when lifted.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.playSoundEffect(SoundEffectConstants.CLICK);
                setBackgroundResource(R.drawable.button_action);
                if (handler != null) {
                    handler.onClick();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                setBackgroundResource(R.drawable.button_action);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setBackgroundResource(R.drawable.button_action_pressed);
            }
            setPadding(padding, padding, padding, padding);
        }
        // Returning true even when disabled keeps the whole gesture here, so a disabled button
        // also stops touches from reaching views behind it.
        return true;
    }

    public void setHandler(ActionButtonHandler handler) {
        this.handler = handler;
    }

    public void setText(String str) {
        textTitle.setText(str);
        positionElements();
    }

    public void setIcon(int resid) {
        imageIcon.setImageResource(resid);
        imageIcon.setVisibility(View.VISIBLE);
        positionElements();
    }

    public void setEnabled(boolean enable) {
        if (enable) {
            disabled = false;
            textTitle.setTextColor(Color.WHITE);
            setBackgroundResource(R.drawable.button_action);
        } else {
            disabled = true;
            // The same white at alpha 100 of 255, so disabled text is drawn at roughly 40%
            // opacity.
            textTitle.setTextColor(Color.argb(100, 255, 255, 255));
            setBackgroundResource(R.drawable.button_disabled);
        }
    }

    /**
     * Loading implies disabled: the spinner replaces the title and touches are ignored. Turning
     * loading off re-enables the button even if it was disabled before.
     */
    public void setLoading(boolean enable) {
        if (enable) {
            setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            textTitle.setVisibility(View.INVISIBLE);
        } else {
            setEnabled(true);
            spinner.setVisibility(View.INVISIBLE);
            textTitle.setVisibility(View.VISIBLE);
        }
    }

    private void positionElements() {
        // The icon is INVISIBLE until setIcon, and nothing hides it again, so once an icon is set
        // only the else branch runs.
        if (imageIcon.getVisibility() == View.INVISIBLE) {
            int titleWidth = buttonWidth;
            int titleHeight = buttonHeight;

            LayoutParams lpTitle = new LayoutParams(titleWidth, titleHeight);
            textTitle.setLayoutParams(lpTitle);
        } else {
            int iconWidth = buttonHeight - (getPaddingTop() + getPaddingBottom());

            // Right padding counts twice, which leaves a gap between icon and title. For width
            // 200, height 60 and padding 12, the icon is 36px and the title is 200 - (12 + 24) -
            // 36 = 128px.
            int titleWidth = buttonWidth - (getPaddingLeft() + getPaddingRight() * 2) - iconWidth;
            int titleHeight = buttonHeight;

            LayoutParams lpTitle = new LayoutParams(titleWidth, titleHeight);
            // The title hugs the right edge while the icon keeps the default top-left position
            // inside the padding.
            lpTitle.addRule(ALIGN_PARENT_RIGHT);
            textTitle.setLayoutParams(lpTitle);
        }
    }
}
