/*
 * Builds the background-noise product screen as a centred panel: a title, a price tag at the top
 * right, the product view filling the rest, and a close button above the panel. Every size is
 * computed in code from the activity size held by AppController, and showPriceTag repeats the
 * panel arithmetic from onCreate, so the two must change together. Both the contact broadcast and
 * the product's own callback lead into setupPriceTag, which builds the PriceTag events and then
 * calls showPriceTag to make room for the tag or hide it.
 */
package com.torteren.gangster.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.products.SpoofBackgroundNoise;
import com.torteren.gangster.widgets.PriceTag;
import com.ixlevio.sixstars.SixStars;
import com.ixlevio.widgets.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the handler for both the PriceTag and the product, so both call back into this
 * activity.
 */
public class ProductSpoofBackgroundNoise extends SherlockActivity implements PriceTag.PriceTagHandler, SpoofBackgroundNoise.ProductPanelHandler {
    private ActionBarController actionBarController;
    private SpoofBackgroundNoise product;
    private PriceTag priceTag;
    /**
     * Kept as a field because showPriceTag swaps its layout params and font cap whenever the price
     * tag appears or disappears.
     */
    private AutoResizeTextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_spoof_voice_changer);

        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar));

        RelativeLayout displayLayout = (RelativeLayout) findViewById(R.id.screen);
        actionBarController = new ActionBarController();

        // Both panel sides come from the display width, so the panel keeps a 0.9:1.3 shape
        // whatever the height; a 720-wide display gives a 648 x 936 panel.
        Size displaySize = ((AppController) getApplication()).getActivitySize().clone();
        Size imagePanelSize = new Size();
        imagePanelSize.width = (int) (displaySize.width * 0.9);
        imagePanelSize.height = (int) (displaySize.width * 1.3);

        RelativeLayout panelUI = new RelativeLayout(this);
        RelativeLayout.LayoutParams panelUILP = new RelativeLayout.LayoutParams(imagePanelSize.width, imagePanelSize.height);
        panelUILP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        panelUILP.addRule(RelativeLayout.CENTER_VERTICAL);
        panelUI.setLayoutParams(panelUILP);
        panelUI.setBackgroundResource(R.drawable.panel_background);
        panelUI.setPadding(1, 0, 1, 1);
        displayLayout.addView(panelUI);

        Size titleSize = new Size();
        titleSize.width = imagePanelSize.width;
        titleSize.height = (int) (imagePanelSize.height * 0.15);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleSize.width, titleSize.height);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(titleParams);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/alperton.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.rgb(38, 140, 216));
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));

        // The font cap is 90% of the title band, which is 15% of the panel height: for a 936 panel
        // that is 140, giving a cap of 126.
        titleText.setMaxTextSize((int) (titleSize.height * 0.9));

        titleText.setText(AppController.singleton.translate("panel_spoof_background_noise_title"));
        panelUI.addView(titleText);

        // The price box is 20% of the panel width and as tall as the title band, pinned top right
        // and pulled 5% in; for a 648 x 936 panel it is 129 x 140 with a 32 px right margin.
        RelativeLayout.LayoutParams priceLP = new RelativeLayout.LayoutParams((int) (imagePanelSize.width * 0.2), (int) (imagePanelSize.height * 0.15));
        priceLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        priceLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceLP.setMargins(0, 0, (int) (imagePanelSize.width * 0.05), 0);

        priceTag = new PriceTag(this, priceLP.width, priceLP.height);
        priceTag.setHandler(this);
        panelUI.addView(priceTag, priceLP);

        Size imageSize = new Size();
        imageSize.width = imagePanelSize.width;
        // The product gets the height left under the title band, 936 - 140 = 796 in the example,
        // and is pinned to the bottom so the two bands do not overlap.
        imageSize.height = imagePanelSize.height - titleSize.height;

        product = new SpoofBackgroundNoise(this, imageSize.width, imageSize.height);
        product.setHandler(this);

        // This relies on the product having set RelativeLayout params when it was built; with
        // none, the cast or addRule would fail.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) product.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelUI.addView(product, lp);

        Size closeButtonSize = new Size();
        closeButtonSize.width = (int) (imagePanelSize.width * 0.2);
        closeButtonSize.height = closeButtonSize.width;

        // close button sits above the panel, raised by the panel's side margin
        int leftPadding = (displaySize.width - imagePanelSize.width) / 2;
        // The panel is vertically centred, so its top is half the display height minus half the
        // panel height. For a 720 x 1184 display: 592 - 468 - 36 = 88. A panel taller than the
        // display makes this negative.
        int buttonTop = (displaySize.height / 2) - (imagePanelSize.height / 2) - leftPadding;

        RelativeLayout.LayoutParams lpDismiss = new RelativeLayout.LayoutParams(closeButtonSize.width, closeButtonSize.height);
        lpDismiss.setMargins(0, buttonTop, 0, 0);

        ImageButton closeButton = new ImageButton(this);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageResource(R.drawable.button_close);
        closeButton.setScaleType(ImageButton.ScaleType.FIT_START);
        closeButton.setLayoutParams(lpDismiss);
        // The close button goes through onBackPressed, so both exits finish the screen the same way.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        displayLayout.addView(closeButton);

        // These receivers stay registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverContactSelected, new IntentFilter("phonebox_contact_selected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverClearPressed, new IntentFilter("phonebox_clear_pressed"));

        // The price is worked out here only when the product already holds a number; otherwise the
        // tag stays as PriceTag created it until a number arrives.
        if (product.getPhoneTo() != null && product.getPhoneTo().length() > 0)
            setupPriceTag();
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling: it finishes this screen and asks AppController to show
        // the features screen.
        finish();
        AppController.singleton.displayFeaturesScreen(false);
    }

    /**
     * However the screen ends. Receivers are removed before shutdown, so a late broadcast cannot
     * call setupPriceTag on a product that has been shut down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverContactSelected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverClearPressed);

        product.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items come from ActionBarController; returning true lets the menu be shown.
        actionBarController.menuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is passed on to ActionBarController and reported as handled, whatever the
        // super call returned.
        super.onOptionsItemSelected(item);
        actionBarController.itemSelected(item);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.USE_SIX_STARS) {
            // This bind pairs with the unbind in onPause, so the service is held only while the
            // screen is in the foreground.
            SixStars.getInstance().bindService(this);

            if (AppController.singleton.shouldDisplaySixStars()) {
                // onResume already runs on the UI thread, so runOnUiThread calls display at once
                // rather than posting it.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        SixStars.getInstance().display();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Constants.USE_SIX_STARS)
            SixStars.getInstance().unbindService();
    }

    /**
     * A selected contact takes the same path as the product's own callback, rebuilding the price
     * from the product's current number.
     */
    private BroadcastReceiver receiverContactSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            phoneNumberChanged();
        }
    };

    /**
     * Clearing hides the tag and gives the title the full width back; the PriceTag's events are
     * left as they were.
     */
    private BroadcastReceiver receiverClearPressed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPriceTag(false);
        }
    };

    /**
     * Builds a map with one event name pointing to a one-element list holding the destination
     * number, hands it to the PriceTag and shows the tag; a null or empty number hides the tag
     * instead.
     */
    public void setupPriceTag() {
        HashMap<String, ArrayList<String>> numbers = new HashMap();
        ArrayList<String> array = new ArrayList<String>();
        String number = product.getPhoneTo();

        if ((number == null) || (number.length() == 0)) {
            showPriceTag(false);
        } else {
            array.add(product.getPhoneTo());

            // A signed-in user, meaning an account manager with a non-empty access token, is
            // priced by account type, with demo accounts getting free-outbound-call; without a
            // token, needsDemoAccount picks between the same two keys.
            if ((AppController.singleton.accountManager != null) && (AppController.singleton.accountManager.accessToken != null) && (AppController.singleton.accountManager.accessToken.length() > 0)) {
                if (AppController.singleton.accountManager.isDemoAccount())
                    numbers.put("free-outbound-call", array);
                else
                    numbers.put("outbound-call", array);
            } else if (AppController.singleton.needsDemoAccount())
                numbers.put("free-outbound-call", array);
            else
                numbers.put("outbound-call", array);

            // Events are set before the tag is shown; the price is drawn when PriceTag reports
            // back through priceTagLoaded.
            priceTag.setEvents(numbers);
            showPriceTag(true);
        }
    }

    /**
     * Recomputes the panel from the activity size instead of reading it from the views, so the
     * ratios here must match onCreate.
     */
    public void showPriceTag(boolean showTag) {
        Size displaySize = ((AppController) getApplication()).getActivitySize().clone();
        Size imagePanelSize = new Size();
        imagePanelSize.width = (int) (displaySize.width * 0.9);
        imagePanelSize.height = (int) (displaySize.width * 1.3);

        if (showTag) {
            Size titleSize = new Size();
            // Shown, the title narrows to 60% of the panel and starts 10% in, ending at 70%, clear
            // of the tag's right 25%. For a 648 panel the title spans 64 to 452 px and the tag
            // starts at 487.
            titleSize.width = (int) (imagePanelSize.width * 0.6);
            titleSize.height = (int) (imagePanelSize.height * 0.15);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleSize.width, titleSize.height);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.setMargins((int) (imagePanelSize.width * 0.10), 0, 0, 0);

            titleText.setMaxTextSize((int) (titleSize.height * 0.9));

            titleText.setLayoutParams(titleParams);

            priceTag.setVisibility(View.VISIBLE);
        } else {
            Size titleSize = new Size();
            titleSize.width = imagePanelSize.width;
            // Hidden, the title gets back the full-width box that onCreate gave it.
            titleSize.height = (int) (imagePanelSize.height * 0.15);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleSize.width, titleSize.height);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.setMargins(0, 0, 0, 0);

            titleText.setMaxTextSize((int) (titleSize.height * 0.9));

            titleText.setLayoutParams(titleParams);

            // INVISIBLE, not GONE, keeps the tag's box in the layout; no other view is aligned to
            // it.
            priceTag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void priceTagLoaded() {
        // Going through runOnUiThread lets PriceTag call this from any thread while displayPrice
        // still runs on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                priceTag.displayPrice();
            }
        });
    }

    @Override
    public void phoneNumberChanged() {
        // The product reports number changes here, and the price is rebuilt from its current
        // number.
        setupPriceTag();
    }
}
