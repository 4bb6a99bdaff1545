package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.components.PhoneFormatter;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.ixlevio.widgets.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price badge that shows a spinner while rates load, then the summed price on a rotated label.
 */
public class PriceTag extends RelativeLayout {
	public interface PriceTagHandler {
        void priceTagLoaded();
    }

	private PriceTagHandler handler;
	
	private ProgressBar progressBar;
	private ImageView tagImage;
	private AutoResizeTextView priceText;
	private HashMap<String, Float> rateLookups;
	private HashMap<String, ArrayList<String>> events = new HashMap<String, ArrayList<String>>();
	private String countryCode;
	
	public PriceTag(Context context, int w, int h) {
		super(context);
		
		// Progress bar
		progressBar = new ProgressBar(context);
		addView(progressBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Image
		tagImage = new ImageView(context);
		tagImage.setImageResource(R.drawable.pricetag);
		addView(tagImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Price text
		LayoutParams pph = new LayoutParams((int)(w * 0.75), h);
		
		priceText = new AutoResizeTextView(context);
		priceText.setText("25");
		priceText.setGravity(Gravity.CENTER);
		priceText.setTextColor(Color.WHITE);
		priceText.setMaxTextSize((int)(h * 0.22));
		priceText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(),"fonts/gotham_black.ttf"));
		
		// Both paths tilt the text 18 degrees counterclockwise; fillAfter keeps the animated
		// rotation in place, and the extra margins are applied only on this path.
		if (AppController.singleton.canUseBetterAnimation()) {
			priceText.setRotation(-18);
		} else {
			RotateAnimation a = new RotateAnimation(0, -18);
			a.setDuration(100);
			a.setFillAfter(true);
			priceText.startAnimation(a);
			
			pph.setMargins(0, (int)(h * 0.2), (int)(w * 0.45), 0);
		}
		
		addView(priceText, pph);
		
		// Loading event type lookups
		this.rateLookups = new HashMap<String, Float>();
		
		// Hidden by default
		setHidden(true);
	}
	
	public void setHidden(boolean hidden) {
		if (hidden) {
			progressBar.setVisibility(View.INVISIBLE);
			tagImage.setVisibility(View.INVISIBLE);
			priceText.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			tagImage.setVisibility(View.VISIBLE);
			priceText.setVisibility(View.VISIBLE);
		}
	}
	
	public void setLoading(boolean isLoading) {
		if (isLoading) {
			progressBar.setVisibility(View.VISIBLE);
			tagImage.setVisibility(View.INVISIBLE);
			priceText.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			tagImage.setVisibility(View.VISIBLE);
			priceText.setVisibility(View.VISIBLE);
		}
	}
	
	public void setHandler(PriceTagHandler newHandler) {
		handler = newHandler;
	}
	
	public void displayCredits(float amount) {
		
	}
	
	/**
	 * Keys are event types and values are lists of numbers. Empty numbers are skipped, the country
	 * code comes from the last number under any key containing "outbound", and a number is queued
	 * only while rateLookups has no entry under it. When nothing is queued, the known price is
	 * reported at once.
	 */
	public void setEvents(HashMap<String, ArrayList<String>> eventTypes) {
		if (eventTypes == null) return;
		this.events = eventTypes;
		
		// Find events that need to be queued for loading
		boolean requestRates = false;
		HashMap<String, ArrayList<String>> loadEvents = new HashMap<String, ArrayList<String>>();
		
		for (String key : eventTypes.keySet()) {
			ArrayList<String> addresses = eventTypes.get(key);
			ArrayList<String> loadList = new ArrayList<String>();
			
			// Check each address
			for (String phoneNumber : addresses) {
				if (phoneNumber.length() != 0) {
					// Set country code
					if (key.contains("outbound")) {
						this.countryCode = PhoneFormatter.getCountryForE164Number(phoneNumber);
					}
					
					// Check lookups
					if (this.rateLookups.get(phoneNumber) == null) {
						loadList.add(phoneNumber);
						requestRates = true;
					}
				}
			}
			
			if (loadList.size() > 0) loadEvents.put(key, loadList);
		}
		
		// Fetch rates
		if (requestRates) {
			setLoading(true);
		
			SpoofingAPIRequest spoofingRequest = AppController.singleton.spoofingAPI.requestRatesForEvents(loadEvents);
			spoofingRequest.connect(new SpoofingAPIRequestHandler() {
				@Override
				public void onLoaded(JSONObject response, int httpCode) {
					// Each rate is stored under its number. The handler is called once per stored
					// rate, and a parse error stops the loop with earlier entries kept.
					try {
						JSONObject resources = response.getJSONObject("resources");
						JSONArray rates = resources.getJSONArray("rates");
						
						for (int i = 0; i < rates.length(); i++) {
							JSONObject rate = rates.getJSONObject(i);
							String eventType = rate.getString("event_type");
							if (eventType != null) {
								String address = rate.getString("billed_address");
								if (address != null) {
									// Credits arrive as an int and are kept as a float.
									float value = rate.getInt("unit_credits");
									Log.d("PRICETAG", "Returned rate for " + address + " is " + value);
									rateLookups.put(address, value);
									
									if (handler != null) handler.priceTagLoaded();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(SpoofingAPIError error, int httpCode) {
					Log.d("PRICETAG", error.getMessage());
					if (handler != null) handler.priceTagLoaded();
				}
			});
		} else if (handler != null) handler.priceTagLoaded();
		
	}
	
	/**
	 * Sums the stored rates of the numbers last given to setEvents and truncates to an int; e.g.
	 * 1.0 and 2.0 show "3". A number without a rate yet adds nothing. A total below 1 shows the
	 * free label.
	 */
	public void displayPrice() {
		setLoading(false);
		
		float rate = 0;
		for (ArrayList<String> numbers : this.events.values()) {
			for (String number : numbers) {
				Float value = this.rateLookups.get(number);
				if (value != null) rate += value;
			}
		}
		
		if ((int)rate == 0) priceText.setText(AppController.singleton.translate("label_pricetag_free"));
		else priceText.setText("" + (int)rate);
	}
	
}
