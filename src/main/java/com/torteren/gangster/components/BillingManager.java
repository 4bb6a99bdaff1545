/*
 * Binds to the Play in-app billing service when constructed and offers three operations on in-app
 * items: starting a purchase, finding the token of an owned item that is not consumed yet, and
 * consuming an item by its token. The connection callback stores the service in the volatile field
 * only after isBillingSupported answers 0, and every operation reads that field first. While it is
 * null, buySku returns 3, getUnconsumedPurchase returns null and consumePurchase reports an error
 * with response 3.
 */
package com.torteren.gangster.components;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Play in-app billing service (version 3). It binds to the service when made; until the
 * service is connected and supports in-app items, every call answers "billing unavailable".
 */
public class BillingManager {
	/**
	 * Passed on every service call, including the support check made on connect.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * An activity's onActivityResult must match this value, 1001, to pick up the purchase result.
	 */
	private static final int REQUEST_CODE_BUY = 1001;
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Used when the bundle has no RESPONSE_CODE or a remote call throws.
	 */
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private final Context context;
	/**
	 * Volatile because the connection callbacks write it while consumePurchase reads it from its
	 * own background thread.
	 */
	private volatile IInAppBillingService service;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
			try {
				// A service that does not support in-app items is never stored, so the manager
				// stays unavailable.
				if (connected != null && connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK)
					service = connected;
			} catch (RemoteException e) {
				Log.d("BillingManager", "Billing support check failed", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect every call falls back to "unavailable" until onServiceConnected
			// stores a service again.
			service = null;
		}
	};

	public BillingManager(Context context) {
		this.context = context;
		// The package is set explicitly so only the Play Store's service is bound; binding is
		// asynchronous, so calls made just after construction still see a null service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns the billing response code. On 0 the Play purchase screen is started, and its result
	 * comes back to the activity's onActivityResult with request code 1001.
	 */
	public int buySku(String sku, Activity activity) {
		// Copying the field to a local means a disconnect between the null check and the call
		// cannot cause a NullPointerException.
		IInAppBillingService service = this.service;
		if (service == null)
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A bundle without RESPONSE_CODE counts as error 6.
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The zeros ask for no intent flags and no extra flags.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
			}
			// Any non-zero code from Play is passed back unchanged, and no screen is started for
			// it.
			return responseCode;
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Log.d("BillingManager", "Buy failed", e);
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	/**
	 * The token of an in-app purchase that is owned but not consumed yet, or null.
	 */
	public String getUnconsumedPurchase(Activity activity) {
		IInAppBillingService service = this.service;
		if (service == null)
			return null;

		try {
			// The null continuation token asks for the first page of owned items only.
			Bundle ownedItems = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, null);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || purchaseDataList == null || purchaseDataList.isEmpty())
				return null;
			// Only the first listed item's token is returned, even when several items are owned.
			return new JSONObject(purchaseDataList.get(0)).getString("purchaseToken");
		} catch (RemoteException | JSONException e) {
			Log.d("BillingManager", "Reading purchases failed", e);
			return null;
		}
	}

	/**
	 * Consumes the purchase on a background thread, as the service call blocks, and calls the
	 * handler on the main thread.
	 */
	public void consumePurchase(final String token, final String packageName, final IABConsumationHandler handler) {
		// Bound to the main looper here, so the handler is called on the main thread whichever
		// thread calls consumePurchase.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				IInAppBillingService service = BillingManager.this.service;
				int responseCode;
				try {
					// The service is read when the thread runs, so a disconnect after
					// consumePurchase was called still gives response 3.
					responseCode = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : service.consumePurchase(API_VERSION, packageName, token);
				} catch (RemoteException e) {
					responseCode = BILLING_RESPONSE_RESULT_ERROR;
				}

				final int result = responseCode;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Any response other than 0 goes to onError, e.g. "Consuming the purchase
						// failed (response 6)".
						if (result == BILLING_RESPONSE_RESULT_OK)
							handler.onConsumed();
						else
							handler.onError("Consuming the purchase failed (response " + result + ")");
					}
				});
			}
		}.start();
	}

	/**
	 * Not static, so an instance needs an enclosing BillingManager (billingManager.new
	 * IABConsumationHandler() { ... }).
	 */
	public abstract class IABConsumationHandler {
		public abstract void onError(String errorMessage);

		public abstract void onConsumed();
	}
}
