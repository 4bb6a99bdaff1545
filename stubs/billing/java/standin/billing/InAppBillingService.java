/*
 * Stand-in for the Play in-app billing service (Google Play's, reached by binding
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending), not
 * rebuilt. It answers unpaid: a buy intent stands for the Play purchase screen and carries as extras
 * the result that screen returns, which for a user who does not pay is the cancelled one
 * (RESPONSE_CODE 1, no purchase data), so nothing is owned. Only a test's own call to
 * setPurchaseForTest lets one product be bought; its buy intent then carries the result of a
 * confirmed purchase.
 */
package standin.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static String purchasableSku;
	/** Owned purchases, by product: a product is owned at most once, until it is consumed. */
	private static final LinkedHashMap<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private static int orders;

	/** Lets sku be bought (null: nothing can), and clears what is owned. */
	public static synchronized void setPurchaseForTest(String sku) {
		purchasableSku = sku;
		owned.clear();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle bundle = new Bundle();
				synchronized (InAppBillingService.class) {
					if (owned.containsKey(sku)) {
						bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
						return bundle;
					}
					Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
					bundle.putInt("RESPONSE_CODE", RESULT_OK);
					if (!sku.equals(purchasableSku)) {
						bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED), PendingIntent.FLAG_IMMUTABLE));
						return bundle;
					}
					orders++;
					JSONObject purchase = new JSONObject();
					try {
						purchase.put("orderId", "GPA.standin-" + orders).put("packageName", packageName).put("productId", sku)
								.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
								.put("developerPayload", developerPayload).put("purchaseToken", "standin-token-" + orders);
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					owned.put(sku, purchase);
					screen.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
					bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, orders, screen, PendingIntent.FLAG_IMMUTABLE));
				}
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = new Bundle();
				synchronized (InAppBillingService.class) {
					bundle.putInt("RESPONSE_CODE", RESULT_OK);
					ArrayList<String> data = new ArrayList<String>();
					for (JSONObject purchase : owned.values())
						data.add(purchase.toString());
					bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				}
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (InAppBillingService.class) {
					for (Iterator<JSONObject> it = owned.values().iterator(); it.hasNext(); ) {
						if (it.next().optString("purchaseToken").equals(purchaseToken)) {
							it.remove();
							return RESULT_OK;
						}
					}
					return RESULT_ITEM_NOT_OWNED;
				}
			}
		};
	}
}
