/*
 * Builds the home screen of product panels: a horizontal ProductsScroller centred vertically, with
 * a logo above it. Sizes come from the activity size in AppController. The scroller takes 40% of
 * the height, and the logo is placed at a third of the gap above the scroller. onCreate builds the
 * scroller before the logo because the logo's position is computed from the scroller's. Panels are
 * then created from AppController's product list, and the scroller is revealed either at once or
 * by sliding in. Lifecycle callbacks register CrashManager and bind and unbind SixStars when it is
 * enabled.
 */
package com.torteren.gangster.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.components.ConfigManager;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.widgets.Logo;
import com.torteren.gangster.widgets.ProductPanel;
import com.torteren.gangster.widgets.ProductPanelHandler;
import com.torteren.gangster.widgets.ProductsScroller;
import com.ixlevio.sixstars.SixStars;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;

public class Features extends SherlockActivity implements Animation.AnimationListener {
	
	private ActionBarController actionBarController;
	private ProductsScroller productsScroller;
	private Logo logo;
	
    final int menuFeatures = 1;
    final int menuRecordings = 2;
    final int menuAccount = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_features);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		
		final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
		actionBarController = new ActionBarController();
		
		//
		// Create the products scroller
		//
		
		Size scrollerSize = productScrollerSize();
		productsScroller = new ProductsScroller(this, scrollerSize.width, scrollerSize.height);
		// Stays hidden until displayProductsAnimated runs at the end of onCreate.
		productsScroller.setVisibility(View.INVISIBLE);
		screen.addView(productsScroller);
		
		positionProductsScroller();
		
		//
		// Create the logo
		//
		
		logo = new Logo(this, Constants.APP_IDENTIFIER);
		RelativeLayout.LayoutParams lpLogo = new RelativeLayout.LayoutParams(logo.getLayoutParams());
		lpLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logo.setLayoutParams(lpLogo);
		screen.addView(logo);
		
		positionLogo();
		
    	//
    	// Spawn each product that is available in our products scroller
    	//
		
    	populateProductsScroller();
		
    	//
    	// Determine if we should animate the product panels
    	//
    	
		boolean animated = getIntent().getBooleanExtra("animated", false);
		displayProductsAnimated(animated);
	
	}
	
	@Override
	public void onBackPressed() {
		// Moves the whole task to the background before finishing, so back leaves the app instead
		// of returning to an earlier screen.
		moveTaskToBack(true);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.v("DEBUG", "DESTROY com.ixlevio.spoofcard.activities.Features");
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not just on creation.
		CrashManager.register(this, Constants.HOCKEY_APP_IDENTIFIER);
		
		if (Constants.USE_SIX_STARS) {
			// Binding is paired with unbindService in onPause, and display depends on
			// AppController's check each time.
			SixStars.getInstance().bindService(this);
			if (AppController.singleton.shouldDisplaySixStars()) {
				SixStars.getInstance().display();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (Constants.USE_SIX_STARS) {
			SixStars.getInstance().unbindService();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(
    	Menu menu)
    {
    	actionBarController.menuItems(menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(
    	MenuItem item)
    {
        super.onOptionsItemSelected(item);
        actionBarController.itemSelected(item);
        return true;
    }
	
	public void displayProductsAnimated(boolean animated) {
		if (animated) {
			Size scrollerSize = productScrollerSize();
			
			// Starts one full scroller width to the right and ends at its laid-out position, so
			// the scroller slides in from the right edge.
			TranslateAnimation slide = new TranslateAnimation(scrollerSize.width, 0, 0, 0);
			
			//
			// Display the product scroller and slide it in from the right
			//
			
			productsScroller.setVisibility(View.VISIBLE);
			
			slide.setDuration(750);
			// Keeps the end state after the 750 ms animation finishes.
			slide.setFillAfter(true);
			productsScroller.startAnimation(slide);
		} else {
			productsScroller.setVisibility(View.VISIBLE);
		}
	}
	
	private Size productScrollerSize() {
		Size size = new Size();
		
		
		try {
			// Changes the height of the object returned by clone() rather than the one
			// getActivitySize returns. For 1080x1920 the result is 1080x768. If anything throws,
			// the freshly constructed Size is returned as it is.
			size = ((AppController) getApplication()).getActivitySize().clone();
			size.height = (int) (size.height * 0.4);
		} catch (Exception e) {
			
		}
		
		return(size);
	}
	
	private Size productPanelSize(boolean launched) {
		Size sizePanel = new Size();
		
		if (launched) {
			Size sizeActivity = ((AppController) getApplication()).getActivitySize();
			sizePanel.width = (int) (sizeActivity.width * 0.94);
			// A launched panel is 94% of the activity width and 1.3 times as tall as wide
			// (1015x1319 at 1080 wide). Otherwise a panel is 75% of the scroller width and the
			// full scroller height (810x768).
			sizePanel.height = (int) (sizePanel.width * 1.3);
		} else {
			Size sizeScroller = productScrollerSize();
			sizePanel.width = (int) (sizeScroller.width * 0.75);
			sizePanel.height = sizeScroller.height;
		}
		
		return(sizePanel);
	}
	
	public void positionProductsScroller() {
		Size sizeScroller = productScrollerSize();
		Size sizeActivity = ((AppController) getApplication()).getActivitySize();
		
		// Centres the scroller vertically. At 1920 high with a 768 scroller, the top margin is 960
		// - 384 = 576.
		int scrollerTop = (sizeActivity.height / 2) - (sizeScroller.height / 2);
		
		RelativeLayout.LayoutParams lpProductsScroller = new RelativeLayout.LayoutParams(productsScroller.getLayoutParams());
		lpProductsScroller.setMargins(
			lpProductsScroller.leftMargin,
			scrollerTop,
			lpProductsScroller.rightMargin,
			lpProductsScroller.bottomMargin);
		productsScroller.setLayoutParams(lpProductsScroller);
	}
	
	public void positionLogo() {
		Size sizeScroller = productScrollerSize();
		Size sizeActivity = ((AppController) getApplication()).getActivitySize();
		
		int scrollerTop = (sizeActivity.height / 2) - (sizeScroller.height / 2);
		
		RelativeLayout.LayoutParams lpLogo = new RelativeLayout.LayoutParams(logo.getLayoutParams());
		// The logo centre sits at a third of the space above the scroller. A 576 gap gives 192,
		// minus half the logo height.
		scrollerTop = scrollerTop / 3;
		scrollerTop -= (lpLogo.height / 2);
		lpLogo.setMargins(
			lpLogo.leftMargin,
			scrollerTop,
			lpLogo.rightMargin,
			lpLogo.bottomMargin);
		lpLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logo.setLayoutParams(lpLogo);
	}
	
	public void populateProductsScroller() {
		ArrayList<ConfigManager.Product> products = AppController.singleton.getProducts();
		
		// An empty list triggers AppController's internal error restart with code 102, and no
		// panels are built.
		if (products.size() == 0) {
			((AppController) getApplication()).internalErrorRestart(102, "No products are available to display.", this);
		} else {
			for (int i = 0; i < products.size(); i++) {
				ConfigManager.Product product = products.get(i);
				
				// Ids are matched ignoring case and panels are attached in list order. Unknown ids
				// are skipped, and a repeated id produces another panel.
				if (product.id.equalsIgnoreCase("spoof_voice_changer")) {
					createSpoofVoiceChangerPanel();
				} else if (product.id.equalsIgnoreCase("spoof_background_noise")) {
					createSpoofBackgroundNoisePanel();
				}
			}
		}
	}
	
	public void attachProductPanel(ProductPanel panel) {
		((RelativeLayout) panel.getParent()).removeView(panel);
		
		productsScroller.attachPanel(panel);
		
		logo.setVisibility(View.VISIBLE);
		productsScroller.setVisibility(View.VISIBLE);
	}
	
	public void createSpoofVoiceChangerPanel() {
		// Panels built here use the unlaunched, in-scroller size.
		Size sizePanel = productPanelSize(false);
		ProductPanel panel = new ProductPanel(this, sizePanel.width, sizePanel.height);
		panel.setHandler(new ProductPanelHandler() {
			public void onClick() {
				AppController.singleton.displayProductSpoofVoiceChanger();
			}
		});
		panel.setTitle(AppController.singleton.translate("panel_spoof_call_title"));
		panel.setDescription(AppController.singleton.translate("panel_spoof_call_description"));
		// The launch label reuses the spoof-call button text. The background noise panel below
		// does the same.
		panel.setLaunchButton(AppController.singleton.translate("panel_spoof_call_button"), R.drawable.icon_call);
		
		productsScroller.attachPanel(panel);
	}

	public void createSpoofBackgroundNoisePanel() {
		Size sizePanel = productPanelSize(false);
		ProductPanel panel = new ProductPanel(this, sizePanel.width, sizePanel.height);
		panel.setHandler(new ProductPanelHandler() {
			public void onClick() {
				AppController.singleton.displayProductSpoofBackgroundNoise();
			}
		});
		panel.setTitle(AppController.singleton.translate("panel_spoof_background_noise_title"));
		panel.setDescription(AppController.singleton.translate("panel_spoof_background_noise_description"));
		panel.setLaunchButton(AppController.singleton.translate("panel_spoof_call_button"), R.drawable.icon_call);
		
		productsScroller.attachPanel(panel);
	}
	
	@Override
	public void onAnimationEnd(
		Animation animation)
	{
		Size scrollerSize = productScrollerSize().clone();
		
		// Starts a quarter of the scroller width to the left of its position and slides back over
		// 600 ms.
		TranslateAnimation slide = new TranslateAnimation((float) -(scrollerSize.width * 0.25), 0, 0, 0);
		
		slide.setDuration(600);
		slide.setFillAfter(true);
		productsScroller.startAnimation(slide);
	}

	@Override
	public void onAnimationStart(
		Animation animation)
	{
		
	}

	@Override
	public void onAnimationRepeat(
		Animation animation)
	{
		
	}
	
}
