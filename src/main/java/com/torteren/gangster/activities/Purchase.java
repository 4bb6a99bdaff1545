/*
 * Shows a screen for buying credits and takes the user through choosing an amount, paying and
 * confirming. onCreate shows a spinning coin until the purchase amounts are ready. loadingComplete
 * then builds the receipt box and one radio button per amount. Checking a radio button goes
 * through radioButtonStateChanged to fill the receipt and store selectedAmount, which every
 * payment path reads. There are three payment paths: Google Play in-app billing
 * (purchaseButtonPressed, then onActivityResult, then consumePurchase), PayPal
 * (paypalButtonPressed, then an external browser, then handlePayPalURL) and card entry
 * (setupCreditCardPayment, showZipcodeAlert, processCreditCardPayment). The three paths share the
 * progressDialog, couponCode and zipCode fields.
 */
package com.torteren.gangster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.widgets.ActionButton;
import com.torteren.gangster.widgets.ActionButtonHandler;
import com.torteren.gangster.widgets.AspectRatioImageView;
import com.torteren.gangster.widgets.CoinCart;
import com.torteren.gangster.widgets.CreditCard;
import com.torteren.gangster.widgets.CustomEditText;
import com.torteren.gangster.widgets.PayPalButton;
import com.torteren.gangster.widgets.RadioButton;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener of each radio button it creates, so that a check
 * on any button reaches radioButtonStateChanged.
 */
public class Purchase extends SherlockActivity implements RadioButton.RadioButtonEventListener {
	/**
	 * The coin animation view fills the whole screen behind the other views. Its life cycle is
	 * forwarded from onPause, onResume and onDestroy.
	 */
	private CoinCart coinCart;
	/**
	 * One progress dialog is shared by the PayPal, in-app billing and card flows. Each flow stores
	 * its dialog here, and the matching callback later dismisses whatever this field holds.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The buttons are kept in the same order as purchaseAmounts. radioButtonStateChanged and
	 * updatePricing pair a button with an amount by list index.
	 */
	private ArrayList<RadioButton> radioButtons;
	private TextView loadingLabel;
	private ImageView loadingCoin;
	private RelativeLayout screen;
	/**
	 * This is set to true once amounts are available, either from the broadcast or straight away
	 * when cached. loadingComplete builds nothing while it is false.
	 */
	private boolean purchaseAmountsLoaded;
	private ActionButton purchaseButton;
	private Button couponButton;

	private TextView creditAmountLabel;
	private TextView creditPriceLabel;
	private TextView discountPriceLabel;
	private TextView finalPriceLabel;
	private TextView discountLabel;
	private TextView yourPriceLabel;
	
	private RelativeLayout layoutCredits;
	private RelativeLayout layoutCreditPrices;
	private RelativeLayout layoutReceipt;
	private CreditCard layoutCreditCard;
	/**
	 * The receipt's layout params are kept so the animation listeners can write the final top
	 * margin: 0 when the card form shows, half the screen height when it hides.
	 */
	private RelativeLayout.LayoutParams lpReceipt;
	/**
	 * This is the amount whose radio button is checked. The in-app, PayPal and card requests all
	 * read its sid or external_id, so it must be set before any purchase starts.
	 */
	private AppController.SpoofingAPIPurchaseAmount selectedAmount;
	
	private PayPalButton paypalButton;

	/**
	 * This holds the coupon code returned by the server after a successful coupon lookup. It stays
	 * null until then, and it is passed to the PayPal and card transaction calls.
	 */
	private String couponCode;
	private String selectedDescription;
	/**
	 * The postal code is typed into the dialog in showZipcodeAlert and read by
	 * processCreditCardPayment. It stays null when the config does not require it.
	 */
	private String zipCode;
	private ActionBarController actionBarController;
	
	/**
	 * The PayPal transaction tag depends on the account: a demo account is sent as a new purchase,
	 * any other account as a manual replenish.
	 */
	private static final String PURCHASE_TAG_NEW_PURCHASE = "new-purchase";
	private static final String PURCHASE_TAG_MANUAL_REPLENISH = "manual-replenish";
	
	/**
	 * These are the saved cards handed to the CreditCard widget. They come from AppController, or
	 * from the "credit-cards-loaded" broadcast if they were not loaded yet.
	 */
	private ArrayList<JSONObject> creditCards;

    /**
     * The amounts shown as radio buttons start as AppController's shared list. A successful coupon
     * lookup replaces this list with the discounted amounts.
     */
    private ArrayList<AppController.SpoofingAPIPurchaseAmount> purchaseAmounts;
	
	/**
	 * This contextual action bar stays up while the card form is open. Ending it in any way (the
	 * cancel item, any other item, or the system closing it) runs onDestroyActionMode, which
	 * reverses setupCreditCardPayment.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
	 	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	// Inflate a menu resource providing context menu items
	    	MenuInflater inflater = mode.getMenuInflater();
	    	inflater.inflate(R.menu.actionbar_security_menu, menu);
	        
	    	// The menu resource supplies a cancel item. Its title is replaced with the translated
	    	// text so it matches the app language.
	    	MenuItem item = menu.findItem(R.id.menu_cancel);
	    	item.setTitle(AppController.singleton.translate("popup_button_cancel"));
	    	return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Every way the action mode can end passes through here, so hiding the card form here
			// keeps the screen and the action bar in step.
			hideCreditCardPayment();
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        // Both branches finish the mode. The cancel item reports the click as handled, and any
	        // other item reports it as not handled.
	        switch (item.getItemId()) {
	            case R.id.menu_cancel:
	            	mode.finish();
	            	return true;
	            	
	            default:
	            	mode.finish();
	            	return false;
	        }
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that nothing in the menu was changed after
			// creation.
			return false;
		}
	};
	
	/**
	 * Builds the loading state, then waits for purchase amounts and, when card payment is used,
	 * saved cards. If the activity was started by a PayPal return link, that link is handled at
	 * the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_purchase);
		screen = (RelativeLayout) findViewById(R.id.screen);
		
		setTitle(AppController.singleton.translate("navigation_title_purchase"));
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		actionBarController = new ActionBarController();
		
		loadingLabel = new TextView(this);
        loadingLabel.setText(AppController.singleton.translate("label_requesting_amounts"));
        loadingLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingLabel.setTextColor(Color.BLACK);
        // The id lets the coin below be placed ABOVE this label in the RelativeLayout.
        loadingLabel.setId(11);
        loadingLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        screen.addView(loadingLabel, params);
        
        this.loadingCoin = new ImageView(this);

        RelativeLayout.LayoutParams coinParams = new RelativeLayout.LayoutParams(
            	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The coin is anchored above the centred label, so together they form one centred loading
        // block.
        coinParams.addRule(RelativeLayout.ABOVE, loadingLabel.getId());
        this.loadingCoin.setBackgroundResource(R.drawable.coin_spinner);
        screen.addView(loadingCoin, coinParams);
        
		// The coin_spinner background is expected to be an AnimationDrawable. The cast fails if
		// that resource changes to another drawable type.
		AnimationDrawable frameAnimation = (AnimationDrawable) this.loadingCoin.getBackground();
		frameAnimation.start();
        
		setupCoinCart();
		
		// This is reset first, so loadingComplete stays inert until one of the two branches below
		// marks the amounts as ready.
		this.purchaseAmountsLoaded = false;
		// A null list means AppController has not loaded amounts yet. In that case the screen
		// listens for the result broadcasts before it starts the download, so a fast reply cannot
		// be missed.
		this.purchaseAmounts = AppController.singleton.purchaseAmounts;
		if(this.purchaseAmounts == null) {
			// On success the flag is set before loadingComplete runs, because loadingComplete
			// checks the flag before building anything.
			LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	purchaseAmountsLoaded = true;
		        	loadingComplete();
		        }
		    }, new IntentFilter("purchase-amounts-loaded"));
	
			// On failure the spinner is removed and the label shows the connection error. No retry
			// is started from here.
			LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	Log.i("ERROR", "Purchase amounts could not be loaded.");
		        	loadingLabel.setText(AppController.singleton.translate("error_title_connection"));
		        	loadingCoin.setVisibility(View.GONE);
		        }
		    }, new IntentFilter("purchase-amounts-error"));
	
			// The download reports back through the two local broadcasts registered above.
			AppController.singleton.downloadPurchaseAmounts();
		} else {
			this.purchaseAmountsLoaded = true;
			
			// With cached amounts the UI is built after a 600 ms pause, so the coin spinner is
			// seen briefly. The wait runs on a background thread to keep the UI thread free, and
			// the views are built on the UI thread.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(600);
					} catch(InterruptedException e) { }
					
					runOnUiThread(new Runnable() {
						public void run() {
							loadingComplete();	
						}
					});
				}
			}.start();
		}

		// Saved cards are fetched only when in-app purchase is off and AppController has none
		// cached. The receiver just updates the field, so the cards reach the card form only if it
		// is created after the broadcast arrives.
		this.creditCards = AppController.singleton.creditCards;
		if(this.creditCards == null && !AppController.singleton.useInAppPurchase()) {
			LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	creditCards = AppController.singleton.creditCards;
		        }
		    }, new IntentFilter("credit-cards-loaded"));
		    
			AppController.singleton.downloadCreditCards();
		}

		// The PayPal return and cancel URIs given in paypalButtonPressed reopen this activity with
		// ACTION_VIEW. The URI host decides what handlePayPalURL does.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri data = getIntent().getData();
            handlePayPalURL(data);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    // The coin cart is created in onCreate, so this check only matters if the activity is
	    // destroyed before then.
	    if(this.coinCart != null) {
	    	this.coinCart.destroy();
	    }
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		
	    if(this.coinCart != null) {
	    	this.coinCart.onPause();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    if(this.coinCart != null) {
	    	this.coinCart.onResume();
	    }
	}
	
	/**
	 * Asks the server for amounts with a coupon applied and shows a blocking dialog until it
	 * replies. On success the new amounts are parsed and the radio buttons are relabelled. On
	 * error the dialog is closed and only the message is printed.
	 */
	public void requestPurchaseAmountsWithCoupon(String couponCode) {
		final ProgressDialog mDialog = new ProgressDialog(this);
		mDialog.setMessage(AppController.singleton.translate("label_requesting_amounts"));
		mDialog.setCancelable(false);
		mDialog.show();
		
		// The first argument is a fixed string sent with every coupon lookup.
		SpoofingAPIRequest request = AppController.singleton.spoofingAPI.requestPurchaseAmounts("google-play-03-2016", couponCode);
		request.connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				mDialog.dismiss();
				
				System.out.println("Response:" + response);
				
				// Parsing runs before updatePricing because updatePricing lays out the buttons
				// from the list that processRequestPurchaseAmounts may replace.
				processRequestPurchaseAmounts(response);
				
				updatePricing();
			}
			
			public void onError(SpoofingAPIError error, int httpCode) {
				mDialog.dismiss();
				
				System.out.println(error.getMessage());
			}
		});
	}
	
	/**
	 * The receipt box must be built before the price labels. setupPriceLabels checks the first
	 * radio button, which calls showPurchaseAmountDetails, and that writes into the receipt labels
	 * and purchase button created by setupReceiptBox.
	 */
	public void loadingComplete() {
		if(this.purchaseAmountsLoaded) {
        	this.loadingLabel.setVisibility(View.GONE);
        	this.loadingCoin.setVisibility(View.GONE);
        	
        	// The coin cart is raised above the loading views, and the panels added next are
        	// stacked on top of it.
        	this.screen.bringChildToFront(this.coinCart);
        	
        	setupReceiptBox();
        	setupPriceLabels();
		}
	}
	
	/**
	 * Moves a view to the back of its parent's drawing order by bringing child 0 to the front as
	 * many times as the view's index. For children [A, B, C] with C at index 2, two passes give
	 * [B, C, A] and then [C, A, B], so C ends up at index 0 and is drawn first.
	 */
	private void moveToBack(View currentView) {
        ViewGroup vg = ((ViewGroup)currentView.getParent());
        int i = vg.indexOfChild(currentView);
        for(int j=0; j<i; j++) {
        	vg.bringChildToFront(vg.getChildAt(0));
        }
    }
	 
	/**
	 * Back closes this screen and asks AppController to show the features screen instead of
	 * returning to the previous activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
		AppController.singleton.displayFeaturesScreen(false);
	}

	/**
	 * Menu contents and item handling are delegated to ActionBarController, so this screen adds no
	 * items of its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    actionBarController.menuItems(menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		actionBarController.itemSelected(item);
		return true;
	}
	
    /**
     * Creates a full-screen coin animation sized to the activity and sends it to the back, so the
     * loading views and the panels are drawn over it.
     */
    @SuppressWarnings("deprecation")
	private void setupCoinCart() {
    	RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
    	
    	// Calculate sizes.
    	Size size = ((AppController) this.getApplication()).getActivitySize().clone();
    	
    	this.coinCart = new CoinCart(this);
		RelativeLayout.LayoutParams lpCart = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The widget gets explicit pixel sizes from AppController's activity size instead of
		// measuring itself.
		this.coinCart.initialize(size.width, size.height);
		screen.addView(this.coinCart, lpCart);
    
	    moveToBack(coinCart);
    }
    
    /**
     * Lays the existing radio buttons out again for the current purchaseAmounts after a coupon
     * lookup, then rechecks the first one so the receipt shows the new prices. It pairs button x
     * with amount x, so the button list must be at least as long as the new amount list.
     */
    private void updatePricing() {
		this.runOnUiThread(new Runnable() {
			public void run() {
		    	final Size size = ((AppController) getApplication()).getActivitySize().clone();
		    	
				// These are the same sizes as in setupPriceLabels. Recomputing them here lets a
				// changed number of amounts spread over the same half-screen panel.
				int CREDIT_LABEL_HEIGHT = (int) (size.height * 0.08);
				int panelWidth = (int) (size.width * 0.5);
				int panelHeight =  size.height / 2;
				// The space left after the labels is split into (count + 2) slots. For height 1000
				// and 4 amounts: labels are 80 high, 500 - 320 = 180 is left, 180 / 6 = 30 per
				// slot, so halfSpacing is 15.
				int remainingSpace = panelHeight  - (CREDIT_LABEL_HEIGHT * purchaseAmounts.size());
				int SPACE_PER_LABEL = remainingSpace / (purchaseAmounts.size() + 2);
				int halfSpacing = SPACE_PER_LABEL / 2;
				
				for(int x = 0; x < purchaseAmounts.size(); x++) {
					
					AppController.SpoofingAPIPurchaseAmount amount = purchaseAmounts.get(x);
					RadioButton radioButton = radioButtons.get(x);
					// The button is removed and added again so the new layout params take effect.
					// Changing the margins of a view that is already attached would not re-place
					// it.
					layoutCreditPrices.removeView(radioButton);
					
					radioButton.setLabel(AppController.singleton.translate("label_credits", ""+amount.credits));
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(panelWidth, CREDIT_LABEL_HEIGHT);
					// The top margin works out to x * (label height + 2 * halfSpacing) +
					// halfSpacing. With the numbers above the buttons start at 15, 125, 235 and
					// 345, and the last ends at 425, inside the 500 panel.
					layoutParams.setMargins(0, (x * CREDIT_LABEL_HEIGHT) + ((x + 1) * halfSpacing) +  (x * halfSpacing), 0, 0);
					radioButton.setLabel(AppController.singleton.translate("label_credits", ""+amount.credits));
					
					layoutCreditPrices.addView(radioButton, layoutParams);
				}
				
				// Checking the first button by hand does not fire the listener, so the selection
				// change is called directly to refresh the receipt, selectedAmount and the coin
				// drop.
				if(radioButtons.size() > 0) {
					radioButtons.get(0).setChecked(true);
					radioButtonStateChanged(radioButtons.get(0));
				}
				
				layoutCreditPrices.requestLayout();
			}
		});
    }
    
	/**
	 * Reads a coupon lookup reply. Without a "coupon" object the user sees an invalid-coupon alert
	 * and the current amounts stay in place. With one, the coupon code is kept, a discount toast
	 * is shown and purchaseAmounts is rebuilt from the reply. Any JSON error is printed and stops
	 * the parse, and amounts already added stay in the new list.
	 */
	private void processRequestPurchaseAmounts(JSONObject response) {
		try {
			JSONObject objResources = response.getJSONObject("resources");
			JSONArray arrAmounts = objResources.getJSONArray("purchase_amounts");

			// The reply still has its amounts when the coupon is rejected; they are ignored here.
			if(objResources.has("coupon") == false) {
				
				this.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(Purchase.this)
						.setTitle(AppController.singleton.translate("popup_title_coupon_code_failed"))
						.setMessage(AppController.singleton.translate("error_message_invalid_coupon_code"))
						.setNegativeButton(AppController.singleton.translate("button_dismiss"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
						.show();
					}
				});
				
			} else {
			
				// The code stored here comes from the server's reply rather than from what was
				// typed. It is later sent with PayPal and card transactions and shown in the
				// receipt's discount label.
				JSONObject objCoupon = objResources.getJSONObject("coupon");
				this.couponCode = objCoupon.getString("coupon_code");
				
				String discountMessage = null;
				// A percentage discount is formatted with no decimals, so 15.0 shows as "15%".
				// Otherwise the value discount is shown as dollars with two decimals, so 2.5 shows
				// as "$2.50".
				if(objCoupon.has("percentage_discount")) {
					double discount = objCoupon.getDouble("percentage_discount");
					discountMessage = AppController.singleton.translate("label_discount_off", String.format("%.00f", discount) + "%");
					
				} else {
					double discount = objCoupon.getDouble("value_discount");
					discountMessage = AppController.singleton.translate("label_discount_off", "$" + String.format("%.02f", discount));
				}
				
				final String discountMessageFinal = discountMessage;
				
				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(Purchase.this, discountMessageFinal, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				
				
				
				// A fresh list replaces the field, so the shared AppController list is left
				// untouched. setupPriceLabels still reads the shared list if it runs again.
				this.purchaseAmounts = new ArrayList<AppController.SpoofingAPIPurchaseAmount>();
				
				for(int x = 0; x < arrAmounts.length(); x++) {
					JSONObject obj = arrAmounts.getJSONObject(x);
					
					AppController.SpoofingAPIPurchaseAmount amount = AppController.singleton.new SpoofingAPIPurchaseAmount();
					amount.sid = obj.getString("sid");
					amount.category = obj.getString("category");
					// Numeric fields fall back to 0 when missing, but sid, category and
					// external_id use getString and throw when absent.
					amount.amount = (float) obj.optDouble("amount", 0);
					amount.discounted_amount = (float) obj.optDouble("discounted_amount", 0);
					amount.adjustment_amount = (float) obj.optDouble("adjustment_amount", 0);
					amount.credits = obj.optInt("credits", 0);
					amount.external_id = obj.getString("external_id");
					
					this.purchaseAmounts.add(amount);
				}
				
				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Creates the left-hand panel with one radio button per purchase amount and checks the first
	 * one. It starts from AppController's shared list, so amounts from an earlier coupon lookup
	 * are dropped.
	 */
	private void setupPriceLabels() {
		this.purchaseAmounts = AppController.singleton.purchaseAmounts;
		
    	RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);

    	// Calculate sizes.
    	Size size = ((AppController) this.getApplication()).getActivitySize().clone();
    	
		// Each label is 8% of the screen height. The panel is half the screen wide and half the
		// screen tall, and inset by 5% of the width. On a 600 x 1000 screen that gives an 80 px
		// label, a 300 x 500 panel and a 30 px inset.
		int CREDIT_LABEL_HEIGHT = (int) (size.height * 0.08);
		int OFFSET_WIDTH = (int) (size.width * 0.05);
		int panelWidth = (int) (size.width * 0.5);
		int panelHeight =  size.height / 2;
		
		layoutCreditPrices = new RelativeLayout(this);
        RelativeLayout.LayoutParams lpCreditsPanel = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
        lpCreditsPanel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpCreditsPanel.setMargins(OFFSET_WIDTH, OFFSET_WIDTH, 0, 0);
        screen.addView(layoutCreditPrices, lpCreditsPanel);
        
		
		// The spacing uses the same formula as updatePricing, so the two layouts agree for the
		// same number of amounts.
		int remainingSpace = panelHeight  - (CREDIT_LABEL_HEIGHT * this.purchaseAmounts.size());
		int SPACE_PER_LABEL = remainingSpace / (this.purchaseAmounts.size() + 2);
		int halfSpacing = SPACE_PER_LABEL / 2;
		
		// The list is created fresh on each call. Its order matches purchaseAmounts, which is how
		// radioButtonStateChanged finds the amount for a checked button.
		this.radioButtons = new ArrayList<RadioButton>();
		
		for(int x = 0; x < this.purchaseAmounts.size(); x++) {
			
			AppController.SpoofingAPIPurchaseAmount amount = this.purchaseAmounts.get(x);

			RadioButton radioButton = new RadioButton(this, panelWidth, CREDIT_LABEL_HEIGHT);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(panelWidth, CREDIT_LABEL_HEIGHT);
			layoutParams.setMargins(0, (x * CREDIT_LABEL_HEIGHT) + ((x + 1) * halfSpacing) +  (x * halfSpacing), 0, 0);
			radioButton.setLabel(AppController.singleton.translate("label_credits", ""+amount.credits));
			
			layoutCreditPrices.addView(radioButton, layoutParams);
			radioButton.setEventListener(this);
			this.radioButtons.add(radioButton);
		}
		
		// With no amounts nothing is selected, and selectedAmount stays null.
		if(this.radioButtons.size() > 0) {
			this.radioButtons.get(0).setChecked(true);
			radioButtonStateChanged(this.radioButtons.get(0));
		}
    }
	
	/**
	 * Builds the receipt in the lower half of the screen. It holds a background image, a credits
	 * panel with labels for the amount, discount and final price, a purchase button pinned to the
	 * bottom and, for non-in-app builds, a coupon button. The labels are filled later by
	 * showPurchaseAmountDetails.
	 */
	public void setupReceiptBox() {
    	RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
    	
    	// Calculate sizes.
    	Size size = ((AppController) this.getApplication()).getActivitySize().clone();

		// The receipt is 95% of the screen width, and its top margin starts it halfway down.
		// hideCreditCardPayment puts it back at that same half-height margin.
		int receiptWidth = (int) (size.width * 0.95);
		int receiptHeight =  (int) (size.height * 0.50);
		int receiptTop = (int) (size.height * 0.50);
		// First create the receipt layout
		this.layoutReceipt = new RelativeLayout(this);
		// lpReceipt is stored in a field so the slide animations can update this same object's
		// margin when they finish.
		this.lpReceipt = new RelativeLayout.LayoutParams(receiptWidth, LayoutParams.MATCH_PARENT);
		this.lpReceipt.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.lpReceipt.setMargins(0, receiptTop, 0, 0);
		this.layoutReceipt.setClipChildren(false);
		screen.addView(this.layoutReceipt, lpReceipt);
		
		// Next add in the receipt image
		AspectRatioImageView creditsPanel = new AspectRatioImageView(this);
        RelativeLayout.LayoutParams lpCreditsPanelBG = new RelativeLayout.LayoutParams(
        	LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpCreditsPanelBG.addRule(RelativeLayout.CENTER_HORIZONTAL);
        creditsPanel.setAdjustViewBounds(true);
        creditsPanel.setImageResource(R.drawable.receipt);
        this.layoutReceipt.addView(creditsPanel, lpCreditsPanelBG);
        
		// And finally the credits panel
		this.layoutCredits = new RelativeLayout(this);
		// The id is needed because the CreditCard form is placed BELOW this panel in
		// setupCreditCardPayment.
		layoutCredits.setId(2001);
        RelativeLayout.LayoutParams lpCredits = new RelativeLayout.LayoutParams(
        	receiptWidth, LayoutParams.WRAP_CONTENT);
        lpCredits.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.layoutCredits.setClipChildren(true);
        this.layoutReceipt.addView(this.layoutCredits, lpCredits);
		
		
		this.creditAmountLabel = new TextView(this);
		RelativeLayout.LayoutParams lpAmountLabel = new RelativeLayout.LayoutParams(
        	receiptWidth, LayoutParams.WRAP_CONTENT);
        lpAmountLabel.setMargins((int) (receiptWidth * 0.05), (int) (receiptHeight * 0.05), 0, 8);
        this.creditAmountLabel.setTextColor(Color.BLACK);
        this.creditAmountLabel.setTypeface(null, Typeface.BOLD);
        this.creditAmountLabel.setTextSize(21);
        // The numeric ids let later labels be positioned against earlier ones through
        // RelativeLayout rules. They only need to be unique within layoutCredits.
        this.creditAmountLabel.setId(1001);
        this.layoutCredits.addView(this.creditAmountLabel, lpAmountLabel);
        
        
		this.discountLabel = new TextView(this);
		RelativeLayout.LayoutParams lpDiscountLabel = new RelativeLayout.LayoutParams(
        	receiptWidth, (int) (receiptHeight * 0.10));
		// Discount and price-description labels stack under the amount label in the left column.
		// The price labels on the right align to those rows.
		lpDiscountLabel.addRule(RelativeLayout.BELOW, this.creditAmountLabel.getId());
		lpDiscountLabel.addRule(RelativeLayout.ALIGN_LEFT, this.creditAmountLabel.getId());
        this.discountLabel.setTextColor(Color.BLACK);
        this.discountLabel.setTextSize(18);
        this.discountLabel.setId(1002);
        this.layoutCredits.addView(this.discountLabel, lpDiscountLabel);
        
        
		this.yourPriceLabel = new TextView(this);
		RelativeLayout.LayoutParams lpYourPriceLabel = new RelativeLayout.LayoutParams(
        	receiptWidth, (int) (receiptHeight * 0.10));
		lpYourPriceLabel.addRule(RelativeLayout.BELOW, this.discountLabel.getId());
		lpYourPriceLabel.addRule(RelativeLayout.ALIGN_LEFT, this.discountLabel.getId());
        this.yourPriceLabel.setTextColor(Color.BLACK);
        this.yourPriceLabel.setTextSize(18);
        this.yourPriceLabel.setId(1003);
        this.layoutCredits.addView(this.yourPriceLabel, lpYourPriceLabel);
        
        
		this.creditPriceLabel = new TextView(this);
		this.creditPriceLabel.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams lpCreditPriceLabel = new RelativeLayout.LayoutParams(
        	receiptWidth, (int) (receiptHeight * 0.10));
		lpCreditPriceLabel.setMargins(0, 0, (int) (receiptWidth * 0.05), 0);
		// Aligning on the baseline keeps the retail price on the same text line as the bold
		// credits label, even though the font sizes differ.
		lpCreditPriceLabel.addRule(RelativeLayout.ALIGN_BASELINE, this.creditAmountLabel.getId());
		this.creditPriceLabel.setText("$9.99");
		this.creditPriceLabel.setTextColor(Color.BLACK);
		this.creditPriceLabel.setTextSize(18);
		this.creditPriceLabel.setId(1004);
        this.layoutCredits.addView(this.creditPriceLabel, lpCreditPriceLabel);
        
        
		this.discountPriceLabel = new TextView(this);
		this.discountPriceLabel.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams lpDiscountPriceLabel = new RelativeLayout.LayoutParams(
        	receiptWidth, (int) (receiptHeight * 0.10));
		lpDiscountPriceLabel.setMargins(0, 0, (int) (receiptWidth * 0.05), 0);
		lpDiscountPriceLabel.addRule(RelativeLayout.ALIGN_TOP, this.discountLabel.getId());
		this.discountPriceLabel.setText("-$0.00");
		this.discountPriceLabel.setTextColor(Color.BLACK);
		this.discountPriceLabel.setTextSize(18);
		this.discountPriceLabel.setId(1005);
        this.layoutCredits.addView(this.discountPriceLabel, lpDiscountPriceLabel);
		

        
        // A group to hold the final price and the divider line
        LinearLayout mathGroup = new LinearLayout(this);
        mathGroup.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lpMathGroup = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The divider and final price sit in a right-aligned group that starts at the "your price"
        // row. The line appears directly above the total, like a sum on a receipt.
        lpMathGroup.addRule(RelativeLayout.ALIGN_TOP, this.yourPriceLabel.getId());
        lpMathGroup.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpMathGroup.setMargins(0, 0, (int) (receiptWidth * 0.05), 0);
        this.layoutCredits.addView(mathGroup, lpMathGroup);
        
        // Add the divider line
        View ruler = new View(this);
		RelativeLayout.LayoutParams lpRuler = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
        ruler.setBackgroundColor(Color.BLACK);
        mathGroup.addView(ruler, lpRuler);
        
        // And finally add in the final price label
		this.finalPriceLabel = new TextView(this);
		this.finalPriceLabel.setGravity(Gravity.RIGHT);
		this.finalPriceLabel.setText("$0.00");
		this.finalPriceLabel.setTextColor(Color.BLACK);
		this.finalPriceLabel.setTypeface(null, Typeface.BOLD);
		this.finalPriceLabel.setTextSize(21);
		this.finalPriceLabel.setId(1006);
		
        android.widget.LinearLayout.LayoutParams lpFinalPriceLabel = new android.widget.LinearLayout.LayoutParams(
            	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		mathGroup.setId(1006);
		mathGroup.addView(finalPriceLabel, lpFinalPriceLabel);
        
		
		
        // Add in the button
        this.purchaseButton = new ActionButton(this, (int) (receiptWidth * 0.90), (int) (receiptHeight * 0.20f));
        // The button is added to the screen rather than to the receipt, so it stays pinned to the
        // screen bottom while the receipt slides. The id lets the coupon button sit ABOVE it.
        this.purchaseButton.setId(2015);
        this.purchaseButton.setText(AppController.singleton.translate("button_title_purchase"));
        RelativeLayout.LayoutParams lpPurchaseButton = new RelativeLayout.LayoutParams((int) (receiptWidth * 0.90), (int) (receiptHeight * 0.20f));
        lpPurchaseButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpPurchaseButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPurchaseButton.setMargins((int) (receiptWidth * 0.05), 0, 0, (int) (receiptHeight * 0.05));
        screen.addView(this.purchaseButton, lpPurchaseButton);
        
        // The same button starts a purchase or submits the card form. purchaseButtonPressed
        // chooses which based on the current panel state.
        this.purchaseButton.setHandler(new ActionButtonHandler() {
			@Override
			public void onClick() {
				purchaseButtonPressed();
			}
        });

        // Only show a coupon code button if we're not on Android IAP
        if(!AppController.singleton.useInAppPurchase()) {
			// couponButton stays null when in-app purchase is used. Code that touches it assumes
			// the card path, which is reached when in-app purchase is off.
			this.couponButton = new Button(this);
			this.couponButton.setText("Have a coupon code?");
			
			// setBackground exists only from Jelly Bean on, so older versions use the deprecated
			// setBackgroundDrawable. Either call removes the default button chrome.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    this.couponButton.setBackgroundDrawable(null);
			} else {
			    this.couponButton.setBackground(null);
			}
			
			this.couponButton.setTextColor(getResources().getColor(R.color.text_color));
			this.couponButton.setTextSize(16);
			RelativeLayout.LayoutParams lpCouponButton = new RelativeLayout.LayoutParams((int) (receiptWidth * 0.90), (int) (receiptHeight * 0.15f));
			lpCouponButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpCouponButton.addRule(RelativeLayout.ABOVE, this.purchaseButton.getId());
			screen.addView(this.couponButton, lpCouponButton);
			this.couponButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Purchase.this);
					builder.setTitle("Enter Your Coupon Code");
	
					final EditText input = new EditText(Purchase.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					builder.setView(input);
			
					builder.setPositiveButton("Redeem", new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The typed text is sent as it is. An empty or unknown code gets the
							// invalid-coupon alert from processRequestPurchaseAmounts.
							requestPurchaseAmountsWithCoupon(input.getText().toString());
						}
					});
			
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
	
					AlertDialog alert = builder.create();
					// The keyboard is forced open so the user can type the code straight away.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alert.show();
			
					input.requestFocus();
				}
			}); 
        }
        
    }
	
	/**
	 * Opens a PayPal transaction for the selected amount and shows a progress dialog until the
	 * server replies. The return and cancel URIs bring the user back into this activity through
	 * onCreate and handlePayPalURL.
	 */
	public void paypalButtonPressed() {
		this.progressDialog = ProgressDialog.show(this, null, AppController.singleton.translate("label_connecting_to_paypal"));
		
		String tag;
		// A demo account is tagged as a new purchase and any other account as a manual replenish.
		// The tag is passed through to the server unchanged.
		if(AppController.singleton.accountManager.isDemoAccount()) {
			tag = PURCHASE_TAG_NEW_PURCHASE;
		} else {
			tag = PURCHASE_TAG_MANUAL_REPLENISH;
		}

		// The description is the translated credits label set in radioButtonStateChanged.
		// couponCode is null unless a coupon lookup succeeded.
		SpoofingAPIRequest request = AppController.singleton.spoofingAPI.createPayPalTransaction(
	    	selectedAmount.sid, selectedDescription, null, AppController.singleton.getLocale(), "spoofcard://paypal-return", "spoofcard://paypal-cancel", couponCode, tag);
		request.connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				processRequestPayPalTransaction(response, null);
			}
			
			public void onError(SpoofingAPIError error, int httpCode) {
				processRequestPayPalTransaction(null, error);
			}
		});
	}
	
	/**
	 * Handles the PayPal reply: an error or a missing response each show a purchase-failed popup.
	 * Otherwise the first gateway's redirect URL is opened in a browser. The progress dialog is
	 * dismissed before any of these branches run.
	 */
	public void processRequestPayPalTransaction(JSONObject response, final SpoofingAPIError error) {
		progressDialog.dismiss();
		
		if(error != null) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					AppController.singleton.popupMessage(
						Purchase.this, error.getMessage(), AppController.singleton.translate("popup_title_purchase_failed"), AppController.singleton.translate("button_dismiss"));
				}
			});
			
		} else if(response == null) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					AppController.singleton.popupMessage(
						Purchase.this, AppController.singleton.translate("error_message_unknown_response"), AppController.singleton.translate("popup_title_purchase_failed"), AppController.singleton.translate("button_dismiss"));
				}
			});
			
		} else {
			// Pull out URL and open browser to that link.
			try {
				// Only gateway index 0 is read. A reply without gateways, or with a different
				// shape, throws JSONException, which is printed with no popup.
				JSONArray gateways = response.getJSONObject("resources").getJSONObject("transaction").getJSONArray("gateways");
				JSONObject objPayPal = gateways.getJSONObject(0);
				String redirectURL = objPayPal.getString("redirect_url");
				
				// An empty redirect URL gets its own popup so the user is not left on a silent
				// screen.
				if(redirectURL != null && redirectURL.length() != 0)
				{
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
					startActivity(browserIntent);
					
				} else {
					this.runOnUiThread(new Runnable() {
						public void run() {
							AppController.singleton.popupMessage(
								Purchase.this, "PayPal redirect URL was not found", AppController.singleton.translate("popup_title_purchase_failed"), AppController.singleton.translate("button_dismiss"));
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Starts a purchase in one of two modes. With in-app purchase on and an external product id on
	 * the first amount, it buys through Google Play billing. Otherwise it moves the card form
	 * forward one step per press.
	 */
	public void purchaseButtonPressed() {
		
		// The check reads the first amount's external_id from AppController's list, not the
		// selected amount's. An empty id sends every press to the card path.
		if(AppController.singleton.useInAppPurchase() && AppController.singleton.purchaseAmounts.get(0).external_id.length() > 0) {
			this.progressDialog = ProgressDialog.show(this, null, AppController.singleton.translate("label_purchasing_credits"));
			
			// The billing result comes back later in onActivityResult. Only the return code from
			// starting the flow is checked here.
			int retCode = AppController.billingManager.buySku(selectedAmount.external_id, this);
			
			// If the item is already owned (response code 7), try to consume the current purchase.
			if(retCode == 7) {
				
				// A null token means no leftover purchase was found. In that case nothing is
				// consumed and the dialog stays open.
				String purchaseToken = AppController.billingManager.getUnconsumedPurchase(this);
				
				if(purchaseToken != null) {
					Log.d("Consume Purchase" , "Item already owned. Attempting to consume");
					
					// Consuming the leftover purchase frees the item so it can be bought again.
					// This path only closes the dialog and logs; no new purchase is started.
					AppController.billingManager.consumePurchase(purchaseToken, getPackageName(), AppController.billingManager.new IABConsumationHandler() {
						@Override
						public void onError(String errorMessage) {
							progressDialog.dismiss();
							Log.d("Consume Purchase" , "Error: " + errorMessage);
						}
							
						@Override
						public void onConsumed() {
							progressDialog.dismiss();
							Log.d("Consume Purchase" , "Successful");
						}
					});
				}
			}
			
		} else {
	
			// If we only have the coupon screen
			if(this.layoutCreditCard == null || this.layoutCreditCard.getVisibility() == View.GONE) {
				
				// The first press, or a press while the card form is hidden, opens the card form
				// and the PayPal button.
				setupCreditCardPayment();
				
			} else if(this.layoutCredits.getVisibility() == View.GONE) {
				// If the credits panel was hidden, this press just shows it again. The next press
				// then submits.
				this.layoutCredits.setVisibility(View.VISIBLE);
				
			} else {
				showZipcodeAlert();
			}
		}
	}
	
	/**
	 * Handles the result of the billing purchase flow for request code 1001. On success it posts
	 * the purchase data to the server for validation and then consumes the purchase. Other
	 * outcomes only close the progress dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {           
			if (resultCode == Activity.RESULT_OK) {    
				
				// RESPONSE_CODE defaults to 1 when absent. It is read and otherwise unused, so
				// success is decided by resultCode and the presence of the purchase data.
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				int responseCode = data.getIntExtra("RESPONSE_CODE", 1);
				
				Log.d("PURCHASE DEBUG", "Purchase data received: " + (purchaseData != null));
				Log.d("PURCHASE DEBUG", "Signature received: " + (dataSignature != null));
				
				// Without purchase data there is nothing to validate or consume, so the flow ends
				// with just the dialog closed.
				if(purchaseData == null) {
					this.progressDialog.dismiss();
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(purchaseData);
					
					// The token is taken out before the server call because the purchase is
					// consumed only after the server accepts it.
					final String token = obj.getString("purchaseToken");
					Log.d("PURCHASE DEBUG", "Token received");
					Log.d("PURCHASE DEBUG", "Attempting to validate purchase");
					
					// The raw purchase data string is sent unchanged. The server's reply body is
					// not read; any success moves on to consuming.
					AppController.singleton.spoofingAPI.postInAppBillingTransaction(purchaseData).connect(new SpoofingAPIRequestHandler() {
						public void onLoaded(JSONObject response, int httpCode) {
							consumePurchase(token);
						}
						
						@Override
						public void onError(final SpoofingAPIError error, int httpCode) {
							progressDialog.dismiss();
							
							Purchase.this.runOnUiThread(new Runnable() {
								public void run() {
									AppController.singleton.popupMessage(
										Purchase.this, error.getMessage(), AppController.singleton.translate("popup_title_purchase_failed"), AppController.singleton.translate("button_dismiss"));
								}
							});
						}
					});
					
				} catch(JSONException e) {
					this.progressDialog.dismiss();
					e.printStackTrace();
				}
				
				
	        } else {
	        	// A cancelled or failed billing flow only dismisses the dialog, with no message to
	        	// the user.
	        	this.progressDialog.dismiss();
	        }
	    }
	}
	
	/**
	 * Consumes a validated purchase so the same product can be bought again. On success it shows
	 * the credits-added toast and switches to the account screen. Errors are logged only.
	 */
	public void consumePurchase(final String token) {
		AppController.billingManager.consumePurchase(token, getPackageName(), AppController.billingManager.new IABConsumationHandler() {
			
			@Override
			public void onError(String errorMessage) {
				progressDialog.dismiss();
				Log.d("Consume Purchase" , "Error: " + errorMessage);
			}
				
			@Override
			public void onConsumed() {
				progressDialog.dismiss();
				Log.d("Consume Purchase" , "Successful");
				
				Purchase.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
							Purchase.this, AppController.singleton.translate("label_credits_added"), 3000).show();
					}
				});
				
			    // This runs in the billing callback, not inside the runOnUiThread block above.
			    AppController.singleton.displayAccountScreen();
			}
		});
	}
	
	/**
	 * Checks the card form and then submits. A saved card is submitted straight away. A new card
	 * must have a number, a CCV and an expiry date; the first missing one gets focus and nothing
	 * is sent. A postal code is asked for only when the config's "require_billing_zipcode" setting
	 * is true.
	 */
	void showZipcodeAlert() {
		final String cardSid = this.layoutCreditCard.getSid();
		final String cardNumber = this.layoutCreditCard.getNumber();
		final int expirationMonth = this.layoutCreditCard.getExpirationMonth();
		final int expirationYear = this.layoutCreditCard.getExpirationYear();
		final String ccv = this.layoutCreditCard.getCCV();
	
		// A non-null sid means a saved card was picked, so the typed fields are not checked.
		if(this.layoutCreditCard.getSid() != null) {
			processCreditCardPayment(cardSid, cardNumber, expirationMonth, expirationYear, ccv);
			return;
		}
		
		// The checks run in the order number, CCV, expiry, so the user is taken to the first empty
		// field each time.
		if(cardNumber.length() == 0) {
			this.layoutCreditCard.focusCardNumber();
			return;
		}
		
		if(ccv.length() == 0) {
			this.layoutCreditCard.focusCVV();
			return;
		}
		
		// An expiry month or year of 0 or less counts as not entered.
		if(expirationMonth <= 0 || expirationYear <= 0) {
			this.layoutCreditCard.focusDateInput();
			return;
		}
		
		// Only ask for zipcode if the config file says so
		if(!(Boolean) AppController.configManager.getSettings().get("require_billing_zipcode")) {
			// Without the postal code prompt, zipCode keeps whatever it held before, null unless a
			// prompt ran earlier.
			processCreditCardPayment(cardSid, cardNumber, expirationMonth, expirationYear, ccv);
			
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AppController.singleton.translate("popup_title_postal_code"));
			builder.setMessage(AppController.singleton.translate("popup_message_enter_postal_code"));
			
			// The postal code input takes digits only, so postal codes with letters cannot be
			// typed here.
			final CustomEditText input = new CustomEditText(Purchase.this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setId(7001);
			
			input.requestFocus();
			
			builder.setView(input);
			
			builder.setPositiveButton(AppController.singleton.translate("popup_button_continue"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // The postal code is stored in a field instead of being passed along, because
			    // processCreditCardPayment reads it from this.zipCode.
			    zipCode = input.getText().toString();
			    processCreditCardPayment(cardSid, cardNumber, expirationMonth, expirationYear, ccv);
			  }
			});
			
			builder.setNegativeButton(AppController.singleton.translate("popup_button_cancel"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			    // Canceled.
			  }
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Sends a card payment for selectedAmount. A saved card is sent by sid, and a new card by its
	 * details, postal code and coupon. On success the returned account is processed, a toast is
	 * shown and the account screen opens. On error the server's message is shown in a popup.
	 */
	public void processCreditCardPayment(String cardSid, String cardNumber, int month, int year, String ccv) {
		// Nothing is sent if the card form has been torn down, for example after
		// hideCreditCardPayment cleared it.
		if(this.layoutCreditCard == null) {
			return;
		}
		
		this.progressDialog = ProgressDialog.show(this, null, AppController.singleton.translate("label_purchasing_credits"));
		
		SpoofingAPIRequest request;
		// A saved card needs only its sid and the coupon. The typed number, date and CCV are
		// ignored on this branch.
		if(cardSid != null) {
			request = AppController.singleton.spoofingAPI.createCreditCardTransaction(
				this.selectedAmount.sid, cardSid, couponCode, null);
		
		} else if(cardNumber != null && ccv != null && month > 0 && year > 0) {
			Log.i("CreditCard", "Attempting to process");
			// The many null arguments are optional fields of the transaction call that this screen
			// does not collect.
			request = AppController.singleton.spoofingAPI.createCreditCardTransaction(
		    	this.selectedAmount.sid, cardNumber, month, year, ccv, null, null, null, null, null, this.zipCode, null, this.couponCode, null);
		
		} else {
			// The dialog shown just above is closed again, because no request will reply.
			this.progressDialog.dismiss();
			Log.i("CreditCard", "FAILED");
			return;
		}
		
		request.connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				progressDialog.dismiss();
				
				try {
					JSONObject objResources = response.getJSONObject("resources");
					// The credits are read from the returned account through AppController before
					// the user is moved to the account screen. A missing "account" object is
					// printed and no screen change happens.
					AppController.singleton.processAccount(objResources.getJSONObject("account"));
					
					Purchase.this.runOnUiThread(new Runnable() {
						public void run() {
				            Toast.makeText(
				            	Purchase.this, AppController.singleton.translate("label_credits_added"), 3000).show();
						}
					});
					
				    AppController.singleton.displayAccountScreen();
				    
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			public void onError(final SpoofingAPIError error, int httpCode) {
				progressDialog.dismiss();
				
				Purchase.this.runOnUiThread(new Runnable() {
					public void run() {
						AppController.singleton.popupMessage(
							Purchase.this, error.getMessage(), AppController.singleton.translate("error_title_error"), AppController.singleton.translate("popup_button_continue"));
					}
				});
				
				Log.i("creditcard-error", error.getMessage());
			}
		});
	}
	
	/**
	 * Switches the screen into card-entry mode. The amounts are locked, the coupon button is
	 * hidden and the purchase button becomes "submit". A PayPal button and a card form are created
	 * if none exists. The contextual action bar starts, and the receipt slides up to the top of
	 * the screen.
	 */
	public void setupCreditCardPayment() {
		// The radio buttons are disabled so the selected amount cannot change while payment
		// details are being entered.
		setRadioButtonsEnabled(false);
		
		this.layoutReceipt.bringToFront();
		// couponButton is only created when in-app purchase is off, so this line assumes that
		// mode.
		this.couponButton.setVisibility(View.GONE);
		this.purchaseButton.bringToFront();
		
		this.purchaseButton.setText(AppController.singleton.translate("button_submit_payment"));
		
    	// Calculate sizes.
    	Size size = ((AppController) this.getApplication()).getActivitySize().clone();
    	// The card keeps a 562:320 width-to-height ratio. On a 600 px wide screen: width 540,
    	// height 540 * 320 / 562 = 307, and the PayPal button gets 15% of that, 46 px.
    	int width = (int) (size.width * 0.9);
    	int height = (int) (width * 320.0 / 562.0);
    	
    	// The PayPal button and card form are built only when no card form exists.
    	// hideCreditCardPayment clears layoutCreditCard, so each reopen builds a new form with the
    	// current creditCards list.
    	if(this.layoutCreditCard == null) {
    		this.paypalButton = new PayPalButton(this, (int) (size.width * 0.9), (int) (height * 0.15f));
    		this.paypalButton.setText(AppController.singleton.translate("label_purchase_credits_with"));
    		this.paypalButton.setId(3001);
    		RelativeLayout.LayoutParams lpPayPal = new RelativeLayout.LayoutParams((int) (size.width * 0.9), (int) (height * 0.15f));
    		lpPayPal.addRule(RelativeLayout.BELOW, this.yourPriceLabel.getId());
    		lpPayPal.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		lpPayPal.setMargins(0, (int) (height * 0.05), 0, 0);
    		this.layoutCredits.addView(this.paypalButton, lpPayPal);
    		
    		this.paypalButton.setHandler(new ActionButtonHandler() {
    			@Override
    			public void onClick() {
    				paypalButtonPressed();
    			}
            });
    		
    		// The CreditCard widget is given the credits panel and the saved cards. The exact use
    		// of each is up to CreditCard.
    		this.layoutCreditCard = new CreditCard(this, this.layoutCredits, width, height, this.creditCards);
    
            RelativeLayout.LayoutParams lpCreditCard = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            lpCreditCard.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpCreditCard.addRule(RelativeLayout.BELOW, this.layoutCredits.getId());
            lpCreditCard.setMargins(0, (int) (height * 0.075), 0, 0);
            this.layoutReceipt.addView(this.layoutCreditCard, lpCreditCard);
    	}
    	
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.actionbar_security, null);
		TextView title = (TextView) v.findViewById(R.id.actionbar_title);
		title.setText(AppController.singleton.translate("navigation_title_encrypted"));
        
		// The action bar shows the translated "encrypted" title in a custom view. Closing it runs
		// hideCreditCardPayment through mActionModeCallback.
		ActionMode mode = startActionMode(mActionModeCallback);
        mode.setCustomView(v);
    	
		// Animate the credit card panel fading in
		if(AppController.singleton.canUseBetterAnimation()) {
			// The card starts visible at zero alpha so the fade can bring it in. Without the
			// better animation it simply appears.
			this.layoutCreditCard.setVisibility(View.VISIBLE);
			this.layoutCreditCard.setAlpha(0);
			
	        ViewPropertyAnimator.animate(this.layoutCreditCard).alpha(1).setListener(new AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) { }
		
				@Override
				public void onAnimationEnd(Animator animation) {
					layoutCreditCard.setVisibility(View.VISIBLE);
				}
		
				@Override
				public void onAnimationRepeat(Animator animation) { }
		
				@Override
				public void onAnimationStart(Animator animation) { }}).setDuration(600).start();
		
		} else {
			this.layoutCreditCard.setVisibility(View.VISIBLE);
		}
		
		// Animate the receipt panel moving
        ViewPropertyAnimator.animate(this.layoutReceipt).y(0).setDuration(600).setListener(new AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) { }
	
			@Override
			public void onAnimationEnd(Animator animation) {
				// The animation moves the view only by translation. After it ends, the margin is
				// set to the new position and the translation is cleared, so layout and touch
				// areas match what is drawn.
				lpReceipt.setMargins(0, 0, 0, 0);
				layoutReceipt.setLayoutParams(lpReceipt);
				ViewHelper.setTranslationX(layoutReceipt, 0);
				ViewHelper.setTranslationY(layoutReceipt, 0);
			}
	
			@Override
			public void onAnimationRepeat(Animator animation) { }
	
			@Override
			public void onAnimationStart(Animator animation) { }}).start();
	}
	
	/**
	 * Reverses setupCreditCardPayment. The amounts are enabled again, the PayPal button is hidden,
	 * the coupon button comes back and the receipt is refilled for the selected amount. The card
	 * form is faded or removed, and the receipt slides back down to half the screen height.
	 */
	public void hideCreditCardPayment() {
		setRadioButtonsEnabled(true);
		
		this.layoutReceipt.bringToFront();
		this.purchaseButton.bringToFront();
		this.paypalButton.setVisibility(View.GONE);
		this.couponButton.bringToFront();
		this.couponButton.setVisibility(View.VISIBLE);
		
		this.layoutCreditCard.clearFocus();
		// This restores the purchase button text and the receipt labels that
		// setupCreditCardPayment changed to "submit payment".
		showPurchaseAmountDetails(this.selectedAmount);
		
    	final Size size = ((AppController) this.getApplication()).getActivitySize().clone();
    	
		// Animate the credit card panel fading out
		if(AppController.singleton.canUseBetterAnimation()) {
	        // With the fade, the card is removed and the field cleared only when the animation
	        // ends. Until then purchaseButtonPressed still sees a form in place.
	        ViewPropertyAnimator.animate(this.layoutCreditCard).alpha(0).setListener(new AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) { }
		
				@Override
				public void onAnimationEnd(Animator animation) {
					// The null check stops a second end callback, after the form was already
					// cleared, from removing it again.
					if(layoutCreditCard != null) {
						layoutCreditCard.setVisibility(View.GONE);
						layoutReceipt.removeView(layoutCreditCard);
						layoutCreditCard = null;
					}
				}
		
				@Override
				public void onAnimationRepeat(Animator animation) { }
		
				@Override
				public void onAnimationStart(Animator animation) { }}).setDuration(600).start();
		
		} else {
			this.layoutCreditCard.setVisibility(View.GONE);
			layoutReceipt.removeView(layoutCreditCard);
			this.layoutCreditCard = null;
		}
		
		// Animate the receipt panel moving
        ViewPropertyAnimator.animate(this.layoutReceipt).y(size.height / 2).setListener(new AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) { }
	
			@Override
			public void onAnimationEnd(Animator animation) {
				// As in setupCreditCardPayment, the final margin is written into lpReceipt and the
				// translation is reset, so the receipt rests at half height in its layout.
				lpReceipt.setMargins(0, size.height / 2, 0, 0);
				layoutReceipt.setLayoutParams(lpReceipt);
				ViewHelper.setTranslationX(layoutReceipt, 0);
				ViewHelper.setTranslationY(layoutReceipt, 0);
			}
	
			@Override
			public void onAnimationRepeat(Animator animation) { }
	
			@Override
			public void onAnimationStart(Animator animation) { }}).start();
	}
	
    /**
     * Used to lock the amount choice while the card form is open and to unlock it afterwards.
     */
    public void setRadioButtonsEnabled(boolean enabled) {
    	for(RadioButton button : this.radioButtons) {
    		button.setEnabled(enabled);
    	}
    }
    
    /**
     * Fills the receipt for one amount. The first amount's price sets the retail rate, from which
     * a full price for this amount is worked out; the discount is that full price minus what is
     * charged. The labels switch to sale wording when the discount is positive, and a stored
     * coupon code overrides the discount label.
     */
    public void showPurchaseAmountDetails(AppController.SpoofingAPIPurchaseAmount amount) {
    	// Use the first amount's rate as the retail reference to determine what the amount should be.
    	AppController.SpoofingAPIPurchaseAmount bestRetailRate = this.purchaseAmounts.get(0);
    	// The rate is credits per dollar for the first amount. For 100 credits at 9.99 that is
    	// about 10.01 credits per dollar.
    	float retailCredit = (float) bestRetailRate.credits / (float) bestRetailRate.amount;
    	// The fractional part of the first price, 0.99 in that example, is reused as the cents of
    	// every retail price.
    	float retailCents = bestRetailRate.amount - (int) bestRetailRate.amount;
    	// For 500 credits: 500 / 10.01 is about 49.95. The whole dollars, 49, are kept and 0.99 is
    	// added, so the retail price is 49.99.
    	float retailPrice = (float) amount.credits / retailCredit;
    	retailPrice = (int) retailPrice + retailCents;
    	
    	// Total cost is used for the discount.
    	float discount = retailPrice - amount.amount;
    	
    	
    	this.creditAmountLabel.setText(
    		AppController.singleton.translate("label_credits", "" + amount.credits));
    	this.creditPriceLabel.setText(
    		"$" + String.format("%.02f", retailPrice));
    	
    	// While being sure to account for any discounts.
    	if(amount.discounted_amount > 0) {
    		// A positive discounted_amount takes priority over amount for both the discount and
    		// the final price. At 500 credits, discounted to 34.99, the discount is 49.99 - 34.99
    		// = 15.00.
    		discount = retailPrice - amount.discounted_amount;
    		this.discountPriceLabel.setText("-$" + String.format("%.02f", discount));
    		this.finalPriceLabel.setText("$" + String.format("%.02f", amount.discounted_amount));
    		
    	} else {
    		this.discountPriceLabel.setText("-$" + String.format("%.02f", discount));
    		this.finalPriceLabel.setText("$" + String.format("%.02f", amount.amount));
    	}
    	
    	this.purchaseButton.setText(
    		AppController.singleton.translate("button_purchase_credits", "" + amount.credits));
    	
    	// The sale wording is used when the charged price is below the computed retail price. A
    	// zero or negative discount shows the plain labels.
    	if(discount > 0) {
        	this.yourPriceLabel.setText(AppController.singleton.translate("label_sale_price"));
        	this.discountLabel.setText(AppController.singleton.translate("label_limited_time_discount"));
    	} else {
        	this.yourPriceLabel.setText(AppController.singleton.translate("label_your_price"));
        	this.discountLabel.setText(AppController.singleton.translate("label_discount"));
    	}
    	
    	// With a coupon applied, the discount row names the coupon instead of the generic discount
    	// text.
    	if(this.couponCode != null) {
    		this.discountLabel.setText("Coupon: " + this.couponCode);
    	}
    	
    	
    	
    }
    
	/**
	 * Makes the radio buttons act as one group. Every button except the one that changed is
	 * unchecked. The changed one selects the amount at the same index, refreshes the receipt and
	 * drops that many coins in the coin cart.
	 */
	@Override
	public void radioButtonStateChanged(RadioButton rb) {
		// x counts positions in radioButtons, so it gives the index of the matching entry in
		// purchaseAmounts.
		int x = 0;
		
		for(RadioButton button : this.radioButtons) {
			if(button != rb) {
				button.setChecked(false);
				
			} else {
				// The pairing by index assumes purchaseAmounts still lines up with the buttons.
				// updatePricing keeps them aligned after a coupon lookup.
				AppController.SpoofingAPIPurchaseAmount amount = this.purchaseAmounts.get(x);
				
		    	showPurchaseAmountDetails(amount);
				selectedAmount = amount;
				
				selectedDescription = AppController.singleton.translate("label_credits", "" + amount.credits);
				
				if(this.coinCart != null) {
					// The coin cart is given the credit count of the amount just chosen.
					this.coinCart.dropCoins(amount.credits);
				}
			}
			x++;
		}
	}
	
	/**
	 * Handles the PayPal return link. A cancel host does nothing. A return host with is_approved
	 * equal to 1 shows the credits-added toast and opens the account screen; any other value shows
	 * a decline popup.
	 */
	public void handlePayPalURL(Uri uri) {
		Log.d("PAYPALURL", "URL: " + uri.toString());
		// The host part carries the result, so "paypal-return" and "paypal-cancel" come from the
		// return and cancel URIs passed in paypalButtonPressed.
		String command = uri.getHost();
		Log.d("PAYPALURL", "HOST:" + command);
		
		if(command.equals("paypal-cancel"))
		{
			// Nothing to do when the payment was cancelled.
			
		} else if(command.equals("paypal-return")) {
			String isApproved = uri.getQueryParameter("is_approved");
			// A missing is_approved counts as a decline. A present value is parsed as an integer
			// and compared with 1.
			if(isApproved != null && Integer.valueOf(isApproved) == 1) {
				
				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
							Purchase.this, AppController.singleton.translate("label_credits_added"), 3000).show();
				    	}
				});
			    AppController.singleton.displayAccountScreen();
			    
			} else {
				// This runs on the thread that called handlePayPalURL, which is the UI thread when
				// called from onCreate.
				AppController.singleton.popupMessage(
					this, AppController.singleton.translate("error_message_purchase_decline"), 
					AppController.singleton.translate("popup_title_purchase_failed"), 
					AppController.singleton.translate("button_dismiss"));
			}
		}
	}
}
