/*
 * Builds the voice-changer product screen in code: a centred panel with a title band, a price tag
 * pinned top right, the product view below, and a close button above the panel, all sized from the
 * activity size in AppController. The displayed price follows the product's destination number:
 * the contact broadcast and the product's callback both call setupPriceTag, which picks an event
 * key from the account state, hands it to the PriceTag, and resizes the title through
 * showPriceTag. Local broadcast receivers live from onCreate to onDestroy, and the product is shut
 * down only after they are removed.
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
import com.torteren.gangster.products.SpoofVoiceChanger;
import com.torteren.gangster.widgets.PriceTag;
import com.ixlevio.sixstars.SixStars;
import com.ixlevio.widgets.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is handler for both its PriceTag and its product, receiving price-loaded and
 * number-changed callbacks.
 */
public class ProductSpoofVoiceChanger extends SherlockActivity implements PriceTag.PriceTagHandler, SpoofVoiceChanger.ProductPanelHandler {
    private ActionBarController actionBarController;
    private SpoofVoiceChanger product;
    private PriceTag priceTag;
    /**
     * showPriceTag changes this view's layout params and font cap after creation, so it is kept as
     * a field.
     */
    private AutoResizeTextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_spoof_voice_changer);

        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar));

        final RelativeLayout displayLayout = (RelativeLayout) findViewById(R.id.screen);
        actionBarController = new ActionBarController();

        Size displaySize = ((AppController) getApplication()).getActivitySize().clone();
        Size imagePanelSize = new Size();
        imagePanelSize.width = (int) (displaySize.width * 0.9);
        // The height is taken from the display width, not its height: a 1080-wide display gives a
        // 972 x 1404 panel.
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
        // No horizontal centring rule is set, but the title is as wide as the panel, so it still
        // fills the band.
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(titleParams);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/alperton.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.rgb(38, 140, 216));
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));
        // The cap is 90% of a band that is 15% of the panel height: for a 1404 panel the band is
        // 210 and the cap 189.
        titleText.setMaxTextSize((int) (titleSize.height * 0.9));
        titleText.setText(AppController.singleton.translate("panel_spoof_call_title"));
        panelUI.addView(titleText);

        // The tag box is 20% of the panel width by the title band height, 5% in from the right
        // edge; for a 972 panel that is 194 x 210 with a 48 px margin.
        RelativeLayout.LayoutParams priceLP = new RelativeLayout.LayoutParams((int) (imagePanelSize.width * 0.2), (int) (imagePanelSize.height * 0.15));
        priceLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        priceLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceLP.setMargins(0, 0, (int) (imagePanelSize.width * 0.05), 0);

        priceTag = new PriceTag(this, priceLP.width, priceLP.height);
        priceTag.setHandler(this);
        panelUI.addView(priceTag, priceLP);

        Size imageSize = new Size();
        imageSize.width = imagePanelSize.width;
        // The product takes the height left under the title, 1404 - 210 = 1194, and is aligned to
        // the bottom.
        imageSize.height = imagePanelSize.height - titleSize.height;

        product = new SpoofVoiceChanger(this, imageSize.width, imageSize.height);
        product.setHandler(this);

        // The cast expects the product to have set RelativeLayout params in its constructor.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) product.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelUI.addView(product, lp);

        Size closeButtonSize = new Size();
        closeButtonSize.width = (int) (imagePanelSize.width * 0.2);
        closeButtonSize.height = closeButtonSize.width;

        // close button sits above the panel, raised by the panel's side margin
        int leftPadding = (displaySize.width - imagePanelSize.width) / 2;
        // The centred panel's top edge is half the display height minus half the panel height; the
        // button then goes up by the side margin. For 1080 x 1776: 888 - 702 - 54 = 132.
        int buttonTop = (displaySize.height / 2) - (imagePanelSize.height / 2) - leftPadding;

        RelativeLayout.LayoutParams lpDismiss = new RelativeLayout.LayoutParams(closeButtonSize.width, closeButtonSize.height);
        lpDismiss.setMargins(0, buttonTop, 0, 0);

        ImageButton closeButton = new ImageButton(this);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageResource(R.drawable.button_close);
        closeButton.setScaleType(ImageButton.ScaleType.FIT_START);
        closeButton.setLayoutParams(lpDismiss);
        // Routing through onBackPressed gives one exit path for the close button and the back key.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        displayLayout.addView(closeButton);

        // Both receivers stay registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverContactSelected, new IntentFilter("phonebox_contact_selected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverClearPressed, new IntentFilter("phonebox_clear_pressed"));

        // Without a number at creation, no price events are set here; the tag waits for a contact
        // or number change.
        if (product.getPhoneTo() != null && product.getPhoneTo().length() > 0)
            setupPriceTag();
    }

    @Override
    public void onBackPressed() {
        finish();
        // The features screen is requested after finishing, so back never returns to the previous
        // activity's default flow.
        AppController.singleton.displayFeaturesScreen(false);
    }

    /**
     * However the screen ends. Unregistering comes first, so no broadcast reaches setupPriceTag
     * after shutdown.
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
        actionBarController.menuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are always reported handled after ActionBarController sees them.
        super.onOptionsItemSelected(item);
        actionBarController.itemSelected(item);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.USE_SIX_STARS) {
            // The bind pairs with the unbind in onPause, tying the service to the foreground
            // period.
            SixStars.getInstance().bindService(this);

            if (AppController.singleton.shouldDisplaySixStars()) {
                // onResume is already on the UI thread, so display runs immediately.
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

    private BroadcastReceiver receiverContactSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            phoneNumberChanged();
        }
    };

    /**
     * Clearing only hides the tag and widens the title; the PriceTag keeps its last events.
     */
    private BroadcastReceiver receiverClearPressed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPriceTag(false);
        }
    };

    /**
     * Works from a single number: a null or empty one hides the tag, otherwise the number goes
     * into a one-element list under one event key.
     */
    public void setupPriceTag() {
        HashMap<String, ArrayList<String>> numbers = new HashMap();
        ArrayList<String> array = new ArrayList<String>();
        String number = product.getPhoneTo();

        if ((number == null) || (number.length() == 0))
            showPriceTag(false);
        else {
            array.add(product.getPhoneTo());

            // With a non-empty access token the account type picks the key, demo accounts getting
            // free-outbound-call; with no token or no account manager, needsDemoAccount decides
            // between the same two.
            if ((AppController.singleton.accountManager != null) && (AppController.singleton.accountManager.accessToken != null) && (AppController.singleton.accountManager.accessToken.length() > 0)) {
                if (AppController.singleton.accountManager.isDemoAccount())
                    numbers.put("free-outbound-call", array);
                else
                    numbers.put("outbound-call", array);
            } else if (AppController.singleton.needsDemoAccount())
                numbers.put("free-outbound-call", array);
            else
                numbers.put("outbound-call", array);

            // The tag is made visible after its events are set; the price appears when
            // priceTagLoaded calls displayPrice.
            priceTag.setEvents(numbers);
            showPriceTag(true);
        }
    }

    public void showPriceTag(boolean showTag) {
        // Repeats onCreate's panel arithmetic rather than measuring views, so both must change
        // together.
        Size displaySize = ((AppController) getApplication()).getActivitySize().clone();
        Size imagePanelSize = new Size();
        imagePanelSize.width = (int) (displaySize.width * 0.9);
        imagePanelSize.height = (int) (displaySize.width * 1.3);

        if (showTag) {
            Size titleSize = new Size();
            // The title is cut to 60% width and moved 10% in so it stops at 70%, before the tag's
            // right 25%; for a 972 panel it spans 97 to 680 px and the tag starts at 730.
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
            // Back to the full-width, unmargined title box from onCreate.
            titleSize.width = imagePanelSize.width;
            titleSize.height = (int) (imagePanelSize.height * 0.15);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleSize.width, titleSize.height);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.setMargins(0, 0, 0, 0);

            titleText.setMaxTextSize((int) (titleSize.height * 0.9));

            titleText.setLayoutParams(titleParams);

            // INVISIBLE keeps the tag's box; nothing is positioned against it.
            priceTag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void priceTagLoaded() {
        // displayPrice is run on the UI thread whichever thread PriceTag calls from.
        this.runOnUiThread(new Runnable() {
            public void run() {
                priceTag.displayPrice();
            }
        });
    }

    @Override
    public void phoneNumberChanged() {
        // Number changes from the product rebuild the price from its current number.
        setupPriceTag();
    }
}
