/*
 * Builds, entirely in code, a screen that explains credits. It places a centred panel on the
 * layout's root RelativeLayout and fills it with a title, a price tag showing one credit, a marker
 * circle, a disabled phone box, a description, and two lines of instructions underneath. Every
 * size is a fraction of the activity size from AppController, so the screen scales with the
 * display. The action bar menu is built and handled by an ActionBarController, and the close
 * button leaves through onBackPressed.
 */
package com.torteren.gangster.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.widgets.PhoneBox;
import com.torteren.gangster.widgets.PhoneBoxHandler;
import com.torteren.gangster.widgets.PriceTag;
import com.ixlevio.widgets.AutoResizeTextView;

public class ExplainCredits extends SherlockActivity {

	/**
	 * Created in onCreate and used by both menu callbacks, so menus depend on onCreate having run
	 * first.
	 */
	private ActionBarController actionBarController;
	private RelativeLayout screen;
	/**
	 * Display-only field: it is disabled and its selection handler does nothing.
	 */
	private PhoneBox phoneBoxTo;
	private AutoResizeTextView textDescription;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain_credits);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		
		actionBarController = new ActionBarController();
		
		screen = (RelativeLayout) findViewById(R.id.screen);
		
		//
		// Central panel image background
		
		Size size = ((AppController) getApplication()).getActivitySize();
		// The panel height is derived from the width, not the height, so the panel keeps a 9:8
		// shape. For a 1080x1920 activity it is 972x864.
		Size sizePanel = new Size();
		sizePanel.width = (int) (size.width * 0.9);
		sizePanel.height = (int) (size.width * 0.8);
		
		RelativeLayout imagePanel = new RelativeLayout(this);
		// This id is the anchor for the instructions text, which is placed BELOW it.
		imagePanel.setId(501);
		RelativeLayout.LayoutParams lpImagePanel = new RelativeLayout.LayoutParams(sizePanel.width, sizePanel.height);
		lpImagePanel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imagePanel.setLayoutParams(lpImagePanel);
		imagePanel.setBackgroundResource(R.drawable.panel_background);
		imagePanel.setPadding(1, 0, 1, 1);
		// The top gap is 4% of the activity height (76 px at 1920), while the panel's own size
		// comes only from the width.
		lpImagePanel.setMargins(0, (int) (size.height * 0.04), 0, 0);
		screen.addView(imagePanel);
		
		Size sizeTitle = new Size();
		// For a 972x864 panel the title box is 631x216, and its maximum text size is 90% of that
		// height, 194.
		sizeTitle.width = (int) (sizePanel.width * 0.65);
		sizeTitle.height = (int) (sizePanel.height * 0.25);
		
		//
		// Panel title text
		
		RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams(sizeTitle.width, sizeTitle.height);
		lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpTitleText.setMargins((int) (sizePanel.width * 0.075), 0, 0, 0);
		
		AutoResizeTextView titleText = new AutoResizeTextView(this);
		titleText.setLayoutParams(lpTitleText);
		titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/alperton.ttf"));
		titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		titleText.setMaxLines(1);
		// Opaque blue. The shadow below has radius 1 and is offset one pixel upward, in
		// semi-transparent black.
		titleText.setTextColor(0xff268CD8);
		titleText.setShadowLayer(1, 0, -1, 0x7d000000);
		titleText.setMaxTextSize((int) (sizeTitle.height * 0.9));
		titleText.setText(" " + AppController.singleton.translate("panel_spoof_call_title") + " ");
		// The phone box is placed BELOW this id, so it must be set before the phone box's rule is
		// resolved at layout time.
		titleText.setId(1001);
		imagePanel.addView(titleText);
		
		//
		// Price tag
		
		imagePanel.setClipChildren(false);
		// Sized at 18% of the panel on each axis (174x155 for a 972x864 panel) and kept 5% in from
		// the top and right edges.
		PriceTag priceTag = new PriceTag(this, (int) (sizePanel.width * 0.18), (int) (sizePanel.height * 0.18));
		RelativeLayout.LayoutParams lpPriceTag = new RelativeLayout.LayoutParams((int) (sizePanel.width * 0.18), (int) (sizePanel.height * 0.18));
		lpPriceTag.setMargins(0, (int) (sizePanel.height * 0.05), (int) (sizePanel.width * 0.05), 0);
		lpPriceTag.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpPriceTag.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		priceTag.displayCredits(1);
		imagePanel.addView(priceTag, lpPriceTag);
		
		//
		// Marker image (the colored circle)
		
		ImageView markerCircle = new ImageView(this);
		RelativeLayout.LayoutParams lpMarker = new RelativeLayout.LayoutParams((int) (sizePanel.width * 0.28), (int) (sizePanel.height * 0.28));
		lpMarker.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpMarker.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		markerCircle.setImageResource(R.drawable.marker_circle);
		imagePanel.addView(markerCircle, lpMarker);
		
		//
		// Button close
		
		final Size sizeButtonClose = new Size();
		sizeButtonClose.width = (int) (sizePanel.width * 0.2);
		sizeButtonClose.height = sizeButtonClose.width;
		
		// The top margin is currently zero. With no alignment rules, the square button sits at the
		// top left of the screen, outside the panel.
		int margin = 0;
		
		RelativeLayout.LayoutParams lpDismissButton = new RelativeLayout.LayoutParams(sizeButtonClose.width, sizeButtonClose.height);
		lpDismissButton.setMargins(0, margin, 0, 0);
		
		ImageButton buttonDismiss = new ImageButton(this);
		buttonDismiss.setBackgroundColor(Color.TRANSPARENT);
		buttonDismiss.setImageResource(R.drawable.button_close);
		buttonDismiss.setScaleType(ImageView.ScaleType.FIT_START);
		buttonDismiss.setLayoutParams(lpDismissButton);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through onBackPressed, so tapping the button behaves the same as the back
				// key.
				onBackPressed();
			}
		});
		screen.addView(buttonDismiss);
		
		//
		// PhoneBox "phone to"
		
		phoneBoxTo = new PhoneBox(this, (int) (sizePanel.width * 0.88), (int) (sizePanel.height * 0.18));
		phoneBoxTo.setEnabled(false);
		RelativeLayout.LayoutParams lpPhoneBoxTo = new RelativeLayout.LayoutParams(phoneBoxTo.getLayoutParams());
		lpPhoneBoxTo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpPhoneBoxTo.addRule(RelativeLayout.BELOW, titleText.getId());
		lpPhoneBoxTo.setMargins(0, (int) (sizePanel.height * 0.03), 0, 0);
		phoneBoxTo.setPhoneNumber(AppController.singleton.translate("label_explain_phone"), false);
		phoneBoxTo.setHandler(new PhoneBoxHandler() {
			public void onSelected(PhoneBox instance) {}
		});
		imagePanel.addView(phoneBoxTo, lpPhoneBoxTo);
		
		//
		// Description
		
		sizeTitle.width = (int) (sizePanel.width * 0.88);
		sizeTitle.height = (int) (sizePanel.height * 0.5);
		
		RelativeLayout.LayoutParams lpDescriptionText = new RelativeLayout.LayoutParams(sizeTitle.width, sizeTitle.height);
		lpDescriptionText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpDescriptionText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpDescriptionText.setMargins(0, 0, 0, (int) (sizePanel.height * 0.05));
		
		textDescription = new AutoResizeTextView(this);
		textDescription.setLayoutParams(lpDescriptionText);
		textDescription.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		// The text may use up to six lines and is anchored to the bottom. Its maximum size is a
		// third of 90% of the box height ((432*0.9)/3 = 129 for an 864-high panel), and its
		// minimum is 3% of the activity height (57 at 1920).
		textDescription.setMaxLines(6);
		textDescription.setTextColor(Color.rgb(255, 0, 0));
		textDescription.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		textDescription.setText(AppController.singleton.translate("label_explain_description"));
		textDescription.setMinTextSize((int) (size.height * 0.03));
		textDescription.setMaxTextSize((int) ((sizeTitle.height * 0.9) / 3));
		imagePanel.addView(textDescription);
		
		//
		// Instructions below the panel
		
		Size sizeSubtitle = new Size();
		sizeSubtitle.width = (int) (size.width * 0.95);
		sizeSubtitle.height = (int) (size.height * 0.2);
		
		RelativeLayout.LayoutParams lpSubtext = new RelativeLayout.LayoutParams(sizeSubtitle.width, sizeSubtitle.height);
		lpSubtext.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpSubtext.addRule(RelativeLayout.BELOW, imagePanel.getId());
		
		AutoResizeTextView subtext = new AutoResizeTextView(this);
		subtext.setLayoutParams(lpSubtext);
		subtext.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		subtext.setGravity(Gravity.CENTER);
		subtext.setTextColor(Color.WHITE);
		// This translation takes an extra argument that is substituted into the localized string.
		subtext.setText(AppController.singleton.translate("label_explain_subtext1", "SpoofCard"));
		subtext.setId(1002);
		// The minimum text size is 3.5% of the activity height (67 at 1920). No maximum is set
		// here.
		subtext.setMinTextSize((int) (size.height * 0.035));
		screen.addView(subtext);
		
		Size sizeSubtitle2 = new Size();
		sizeSubtitle2.width = (int) (size.width * 0.7);
		sizeSubtitle2.height = (int) (size.height * 0.05);
		
		RelativeLayout.LayoutParams lpSubtext2 = new RelativeLayout.LayoutParams(sizeSubtitle2.width, sizeSubtitle2.height);
		lpSubtext2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Stacks the second line under the first. The chain runs panel (501), then subtext (1002),
		// then subtext2.
		lpSubtext2.addRule(RelativeLayout.BELOW, subtext.getId());
		
		AutoResizeTextView subtext2 = new AutoResizeTextView(this);
		subtext2.setLayoutParams(lpSubtext2);
		subtext2.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		subtext2.setGravity(Gravity.CENTER);
		subtext2.setTextColor(Color.WHITE);
		subtext2.setText(AppController.singleton.translate("label_explain_subtext2"));
		subtext2.setMinTextSize((int) (size.height * 0.015));
		screen.addView(subtext2);
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Returning true makes the menu filled by the controller show.
    	actionBarController.menuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // The superclass runs first, then the controller. Returning true marks every item as
        // handled.
        actionBarController.itemSelected(item);
        return true;
    }
    
}
