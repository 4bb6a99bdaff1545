/*
 * Single-line, centered EditText with long press turned off; every constructor runs the same
 * setup, so it applies whether built in code or inflated from a layout.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomEditText(Context ctx) {
        super(ctx);
        initialize();
    }

    public void initialize() {
        // Turning long clicks off blocks the long-press text action menu.
        this.setLongClickable(false);
        this.setCursorVisible(true);
        this.setEnabled(true);
        this.setSingleLine();
        this.setGravity(Gravity.CENTER);

    }


}
