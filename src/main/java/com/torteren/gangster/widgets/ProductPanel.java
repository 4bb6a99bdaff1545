package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

/** Product panel with a title, a description and a launch button.
 */
public class ProductPanel extends RelativeLayout {

	protected ProductPanelHandler handler;
	
	public int panelWidth;
	public int panelHeight;
	public int titleHeight;
	
	private AutoResizeTextView titleText;
	private TextView textDescription;
	private ActionButton buttonLaunch;
	
	/** Construct a new panel (resolution independent)
	 * @param context		Context
	 * @param w			Desired panel width
	 * @param h			Desired panel height
	 */
	public ProductPanel(Context context, int w, int h) {
		super(context);
		
		this.panelWidth = w;
		this.panelHeight = h;
		
		RelativeLayout.LayoutParams uplp = new RelativeLayout.LayoutParams(w, h);
		this.setLayoutParams(uplp);
		this.setBackgroundResource(R.drawable.panel_background);
		// Lets children draw past the panel's bounds.
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setPadding(0, 0, 0, 0);
		
		// Title
		int width = w;
		// Title band is 25% of the height with text up to 90% of it; e.g. h 400 gives a 100 px
		// band with text up to 90.
		int height = (int)(h * 0.25);
		
		this.titleHeight = height;
		LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
		rlp.addRule(CENTER_HORIZONTAL);
		rlp.addRule(ALIGN_PARENT_TOP);
		titleText = new AutoResizeTextView(context);
		titleText.setLayoutParams(rlp);
		titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(),"fonts/alperton.ttf"));
		titleText.setGravity(Gravity.CENTER);
		titleText.setMaxLines(1);
		titleText.setTextColor(Color.rgb(38, 140, 216));
		titleText.setShadowLayer(1.0f, 0, -1, Color.argb(125, 0, 0, 0));
		titleText.setMaxTextSize((int)(height * 0.90));
		this.addView(titleText);
		
		// Description
		width = (int)(w * 0.85);
		height = (int)(h * 0.5);
		RelativeLayout.LayoutParams dpp = new RelativeLayout.LayoutParams(width, height);
		System.out.println("-------------width: "+width);
		System.out.println("-------------height: "+height);
		dpp.addRule(CENTER_IN_PARENT);
		// Description is centered with a negative top margin of 10% of h; e.g. h 400 gives a 200
		// px tall box and a margin of -40.
		dpp.setMargins(0, -(int)(h * 0.10), 0, 0);
		
		textDescription = new TextView(context);
		textDescription.setGravity(Gravity.CENTER);
		textDescription.setMaxLines(4);
		textDescription.setHorizontallyScrolling(false);
		textDescription.setEllipsize(null);
		textDescription.setTextColor(Color.rgb(46, 147, 224));
		textDescription.setSingleLine(false);
		textDescription.setTextSize(16);
		// The text fills its LinearLayout wrapper; only the wrapper takes the negative margin.
		textDescription.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		LinearLayout fixAndroidRelativeLayoutLayout = new LinearLayout(context);
		fixAndroidRelativeLayoutLayout.addView(textDescription);
		this.addView(fixAndroidRelativeLayoutLayout, dpp);

		// Launch button
		width = (int)(w * 0.85);
		// Button is 85% wide and 20% tall with a bottom margin of 4% of the width; e.g. w 300
		// gives 255 wide and a 12 px margin.
		height = (int)(h * 0.2);
		
		buttonLaunch = new ActionButton(context, width, height);
		buttonLaunch.setHandler(new ActionButtonHandler() {
			@Override
			public void onClick() {
				// Without a handler the click plays no sound and does nothing.
				if (handler != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					handler.onClick();
				}
			}
		});
		RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams)buttonLaunch.getLayoutParams();
		blp.addRule(CENTER_HORIZONTAL);
		blp.addRule(ALIGN_PARENT_BOTTOM);
		blp.setMargins(0, 0, 0, (int)(w * 0.04));
		this.addView(buttonLaunch, blp);
	}
	
	/** Called when the panel is touched. Capture the event for further use.
	 * @param event		Motion event
	 * @return 			Whether or not to forward the event to the parent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any ACTION_UP on the panel fires the same callback as the launch button. Always returns
		// true, so the panel consumes every event.
		if (event.getAction() == MotionEvent.ACTION_UP) {	// Release touch
			if (handler != null) {
				this.playSoundEffect(SoundEffectConstants.CLICK);
				handler.onClick();
			}
		}
		return true;
	}
	
	/** Set the Panel handler subclass
	 * @param newHandler
	 */
	public void setHandler(ProductPanelHandler newHandler) {
		handler = newHandler;
	}
	
	/** Set the panel title
	 * @param newTitle		The new panel title
	 */
	public void setTitle(String newTitle) {
		// Padded with one space each side, e.g. "Call" becomes " Call ".
		this.titleText.setText(" " + newTitle + " ");
	}
	
	/** Set the panel description
	 * @param newDescription		The new panel description
	 */
	public void setDescription(String newDescription) {
		this.textDescription.setText(newDescription);
	}
	
	public void setLaunchButton(String title, int icon) {
		this.buttonLaunch.setIcon(icon);
		this.buttonLaunch.setText(title);
	}
	
}
