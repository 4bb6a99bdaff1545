package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.components.BillingManager;
import com.torteren.gangster.widgets.CoinCart;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.billing.InAppBillingService;
import standin.spoofingapi.SpoofingAPIServer;

/** On the Purchase screen: the in-app purchase through the billing stand-in, and the coin cart. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends AppTestCase {
	private static final String TOKEN = "tok-known-1003";

	@Before
	public void setUp() {
		SpoofingAPIServer.shared().setConfigEntry("settings.in_app_purchase", "true");
		// Robolectric binds no service of another package by itself: the Play billing stand-in is
		// registered for the app's bind intent, and the billing manager made in Application.onCreate,
		// before this could run, is made again so that it binds to it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), Robolectric.setupService(InAppBillingService.class).onBind(bind));
		AppController.billingManager = new BillingManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		InAppBillingService.setPurchaseForTest(null);
	}

	@Test
	public void dropCoinsPutsOneCoinPerThreeCreditsInTheScene() throws Exception {
		CoinCart coinCart = ReflectionHelpers.getField(PurchaseTest.open(TOKEN), "coinCart");
		coinCart.dropCoins(30);
		Engine engine = ReflectionHelpers.getField(coinCart, "engine");
		CountDownLatch dropped = new CountDownLatch(1);
		engine.runOnUpdateThread(dropped::countDown);
		assertTrue(dropped.await(5, TimeUnit.SECONDS));
		// The cart's bottom and top sprites, and 10 coins.
		assertEquals(12, ((Scene) ReflectionHelpers.getField(coinCart, "scene")).getChildCount());
	}

	@Test
	public void unpaidPurchaseAddsNoCredits() throws Exception {
		Purchase purchase = PurchaseTest.open(TOKEN);
		tap(purchase.findViewById(2015));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The Play purchase screen is left without paying: it returns the cancelled result.
		Intent playScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNull(playScreen.getStringExtra("INAPP_PURCHASE_DATA"));
		shadowOf(purchase).callOnActivityResult(shadowOf(purchase).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, playScreen);
		waitFor(() -> true);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An in-app purchase validated through the API is credited at once.
		assertEquals(40, credits());
		assertNull(AppController.billingManager.getUnconsumedPurchase(purchase));
	}

	@Test
	public void purchaseIsValidatedThroughTheAPIAndConsumed() throws Exception {
		InAppBillingService.setPurchaseForTest("credits_60");
		Purchase purchase = PurchaseTest.open(TOKEN);
		tap(purchase.findViewById(2015));
		assertEquals(1001, shadowOf(purchase).getLastIntentSenderRequest().requestCode);
		// The Play purchase screen the buy intent opened returns its result once confirmed.
		Intent playScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(purchase).callOnActivityResult(1001, Activity.RESULT_OK, playScreen);
		// Account opens only after the billing service has consumed the purchase.
		next(Account.class);
		assertEquals(100, credits());
		assertNull(AppController.billingManager.getUnconsumedPurchase(purchase));
	}


	private static int credits() {
		return SpoofingAPIServer.shared().getAccount(TOKEN).get("credits").getAsInt();
	}
}
