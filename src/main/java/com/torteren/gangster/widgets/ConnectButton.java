/*
 * Builds a fixed-size sign-in button from a background drawable and two white single-line text
 * views stacked at the right: a larger title and a smaller description. setButtonType fills in the
 * background and the translated texts for the given ConnectButtonType. When the description text
 * is empty, it hides the description and centers the title. A touch release calls the handler
 * given to setHandler.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

public class ConnectButton extends RelativeLayout {

    /**
     * Null until setHandler is called; touches are ignored until then.
     */
    protected ConnectButtonHandler handler;

    public enum ConnectButtonType {
        FACEBOOK, PHONE
    }

    private int buttonWidth;
    private int buttonHeight;

    private AutoResizeTextView textTitle;
    private AutoResizeTextView textDescription;

    public ConnectButton(Context context, int _width, int _height) {
        super(context);

        buttonWidth = _width;
        buttonHeight = _height;

        LayoutParams lpButton = new LayoutParams(buttonWidth, buttonHeight);
        this.setLayoutParams(lpButton);

        // Title
        int textWidth = (int) (buttonWidth * .73);
        // For a 400 by 100 button, each text box is 292 by 50 and sits 20 in from the right; the
        // title is 6 from the top and the description at 50 - 6 = 44, overlapping the title's
        // lower part.
        int textHeight = (int) (buttonHeight * 0.5);

        LayoutParams lpTitleText = new LayoutParams(textWidth, textHeight);
        lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpTitleText.setMargins(0, (int) (buttonHeight * .06), (int) (buttonWidth * .05), 0);

        textTitle = new AutoResizeTextView(context);
        textTitle.setTypeface(
                Typeface.createFromAsset(AppController.singleton.getAssets(),
                        "fonts/gotham_black.ttf"));
        textTitle.setLayoutParams(lpTitleText);
        textTitle.setGravity(Gravity.CENTER_VERTICAL);
        textTitle.setMaxLines(1);
        textTitle.setTextColor(Color.WHITE);
        // 10 dp is converted to pixels for the current display and truncated to whole pixels; the
        // description uses 6 dp.
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

        addView(textTitle);

        // Description
        LayoutParams lpDescriptionText = new LayoutParams(textWidth, textHeight);
        lpDescriptionText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpDescriptionText.setMargins(0, buttonHeight / 2 - (int) (buttonHeight * .06), (int) (buttonWidth * .05), 0);

        textDescription = new AutoResizeTextView(context);
        textDescription.setTypeface(
                Typeface.createFromAsset(AppController.singleton.getAssets(),
                        "fonts/gotham_black.ttf"));
        textDescription.setLayoutParams(lpDescriptionText);
        textDescription.setGravity(Gravity.CENTER_VERTICAL);
        textDescription.setMaxLines(1);
        textDescription.setTextColor(Color.WHITE);
        textDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));

        addView(textDescription);
    }

    // when there is no description, hide it and center the title vertically
    private void displayDescription(boolean show) {
        // INVISIBLE, unlike GONE, keeps the description's space, so the title is moved instead.
        if (show) {
            textDescription.setVisibility(View.VISIBLE);
        } else {
            textDescription.setVisibility(View.INVISIBLE);

            // The copy takes only the title's width and height, so the right-align rule and the
            // margins are set again; for a height of 100 the top margin is 50 - 25 = 25, which
            // centers the title.
            LayoutParams lpTitleText = new LayoutParams(textTitle.getLayoutParams());
            lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpTitleText.setMargins(0, buttonHeight / 2 - lpTitleText.height / 2, (int) (buttonWidth * .05), 0);
            textTitle.setLayoutParams(lpTitleText);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && handler != null) {
            handler.onClick();
        }

        return true;
    }

    public void setHandler(ConnectButtonHandler h) {
        handler = h;
    }

    /**
     * Needs the views built in the constructor; visibility follows the translated description's
     * length, so an empty translation hides the description and recenters the title.
     */
    public void setButtonType(ConnectButtonType buttonType) {
        switch (buttonType) {
            case FACEBOOK:
                setBackgroundResource(R.drawable.signin_facebook);
                textTitle.setText(AppController.singleton.translate("button_connect_facebook"));
                textDescription.setText(AppController.singleton.translate("label_connect_facebook_description", Constants.APP_NAME));
                break;

            case PHONE:
                setBackgroundResource(R.drawable.signin_phone);
                textTitle.setText(AppController.singleton.translate("button_connect_phone"));
                textDescription.setText(AppController.singleton.translate("label_connect_phone_description", Constants.APP_NAME));
                break;
        }

        if (textDescription.length() > 0) {
            displayDescription(true);
        } else {
            displayDescription(false);
        }
    }
}
