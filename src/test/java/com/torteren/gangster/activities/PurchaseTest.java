/*
 * Opens Purchase for a seed token and reads its private labels and lists through
 * ReflectionHelpers. Its coupon, card-date and postal-code dialogs are driven with Robolectric
 * shadows. The four price labels are checked as one joined receipt string. Payments are checked by
 * the server's credit balance for the token once Account opens. popup waits for a showing dialog
 * with an exact message, so it covers dialogs that appear after a network reply. Every open signs
 * in and waits for the buy button, id 2015, before the test touches the screen.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.widgets.RadioButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.spoofingapi.SpoofingAPIServer;

/** The Purchase screen's amounts, receipt and coupons, and paying by card and by PayPal. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestCase {
	/**
	 * By the later sums, KNOWN's account starts with 40 credits and LEGACY's with 120.
	 */
	private static final String KNOWN = "tok-known-1003", LEGACY = "tok-legacy-1001";

	@Before
	public void setUp() {
		// Robolectric makes the Application (and so AppController.singleton) on first request.
		RuntimeEnvironment.getApplication();
	}

	@Test
	public void amountsReceiptAndCoupons() throws Exception {
		Purchase purchase = open(KNOWN);
		List<RadioButton> radios = ReflectionHelpers.getField(purchase, "radioButtons");
		// There are three amount choices, and the first is selected on opening, with no discount.
		assertEquals(3, radios.size());
		// Receipt order is amount / price / discount / final.
		assertEquals("60 Credits / $4.99 / -$0.00 / $4.99", receipt(purchase));
		tap(radios.get(1));
		// For the second choice, $11.99 less $2.00 gives $9.99.
		assertEquals("140 Credits / $11.99 / -$2.00 / $9.99", receipt(purchase));
		// The coins drop on the cart's update thread: its two sprites and a coin per three credits.
		Object coinCart = ReflectionHelpers.getField(purchase, "coinCart");
		// The latch is counted down by a runnable queued on the engine's update thread. Once it
		// has run, the scene's children are counted.
		CountDownLatch dropped = new CountDownLatch(1);
		((Engine) ReflectionHelpers.getField(coinCart, "engine")).runOnUpdateThread(dropped::countDown);
		assertTrue(dropped.await(5, TimeUnit.SECONDS));
		// Integer division makes 140 / 3 equal 46, so 48 children are expected.
		assertEquals(2 + 140 / 3, ((Scene) ReflectionHelpers.getField(coinCart, "scene")).getChildCount());

		redeemCoupon(purchase, "save20");
		waitFor(() -> "20% off".equals(ShadowToast.getTextOfLatestToast()));
		// After the coupon the receipt shows the first amount again, where 20% of $4.99 is taken
		// as $1.00 and leaves $3.99.
		waitFor(() -> receipt(purchase).equals("60 Credits / $4.99 / -$1.00 / $3.99"));
		redeemCoupon(purchase, "NOPE");
		popup("That coupon code is not valid.");

		// A second visit shows the amounts AppController already holds, after a short delay.
		AppController.singleton.displayPurchaseScreen();
		Purchase again = next(Purchase.class);
		waitFor(() -> again.findViewById(2015) != null);
		// The second visit shows no coupon discount.
		assertEquals("60 Credits / $4.99 / -$0.00 / $4.99", receipt(again));
	}

	@Test
	public void payWithNewCard() throws Exception {
		Purchase purchase = open(KNOWN);
		tap(((List<RadioButton>) ReflectionHelpers.getField(purchase, "radioButtons")).get(1));
		View buy = purchase.findViewById(2015);
		tap(buy);
		// After these two taps the card number field has focus.
		tap(buy);
		EditText number = (EditText) purchase.findViewById(5001), cvv = (EditText) purchase.findViewById(5003);
		assertTrue(number.isFocused());
		number.setText("4111");
		cvv.setText("123");
		// View 5002 is the expiry field, and it opens a dialog with month and year pickers.
		tap(purchase.findViewById(5002));
		// A year two ahead keeps the expiry in the future whatever year the test runs.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
		ViewGroup pickers = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((NumberPicker) pickers.getChildAt(0)).setValue(5);
		((NumberPicker) pickers.getChildAt(1)).setValue(year);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the chosen date is written to the field before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Month 5 shows as "05".
		assertEquals("05/" + year, ((TextView) purchase.findViewById(5002)).getText().toString());

		// The receipt, hidden while the number had focus, shows again on the first tap; the next
		// one pays. The stand-in refuses a short number; then the whole number goes through.
		View receipt = (View) ReflectionHelpers.getField(purchase, "layoutCredits");
		assertEquals(View.GONE, receipt.getVisibility());
		tap(buy);
		assertEquals(View.VISIBLE, receipt.getVisibility());
		tap(buy);
		enterPostalCode();
		popup("The card number is not valid.");
		// The full 16-digit number is accepted on the next try.
		number.setText("4111111111111111");
		tap(buy);
		enterPostalCode();
		next(Account.class);
		// KNOWN's 40 credits plus the 140 of the second choice.
		assertEquals(40 + 140, credits(KNOWN));
	}

	@Test
	public void payWithSavedCard() {
		Purchase purchase = open(LEGACY);
		// The saved cards load after the screen opens, so the test waits for the field to be set.
		waitFor(() -> ReflectionHelpers.getField(purchase, "creditCards") != null);
		tap(purchase.findViewById(2015));
		// The saved cards are radio buttons inside layoutCreditCard, and index 1 is picked.
		List<RadioButton> cards = ReflectionHelpers.getField(ReflectionHelpers.getField(purchase, "layoutCreditCard"), "radioButtons");
		tap(cards.get(1));
		// Advances the main looper's clock 600 ms before the masked number is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("**** **** **** 4242", ((TextView) purchase.findViewById(5001)).getText().toString());
		tap(purchase.findViewById(2015));
		next(Account.class);
		// LEGACY's 120 credits plus the 60 of the first choice. No postal code is asked for a
		// saved card.
		assertEquals(120 + 60, credits(LEGACY));
	}

	@Test
	public void payWithPayPal() throws Exception {
		Purchase purchase = open(KNOWN);
		tap(purchase.findViewById(2015));
		// View 3001 is the PayPal button.
		tap(purchase.findViewById(3001));
		// A one-slot array lets the lambda store the intent it finds.
		Intent[] browser = new Intent[1];
		waitFor(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		assertTrue(browser[0].getDataString().startsWith(SpoofingAPIServer.shared().getURL() + "/paypal/checkout?tx="));

		// Approving on the checkout page sends the browser back to the return URL Purchase gave.
		HttpURLConnection checkout = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header can be read as the return URL.
		checkout.setInstanceFollowRedirects(false);
		String back = checkout.getHeaderField("Location");
		assertTrue(back.startsWith("spoofcard://paypal-return?is_approved=1"));
		returnFromPayPal(back);
		assertEquals("Credits added to your account.", ShadowToast.getTextOfLatestToast());
		next(Account.class);
		// KNOWN's 40 credits plus the 60 of the first choice.
		assertEquals(40 + 60, credits(KNOWN));

		// A return that is not approved shows the declined dialog.
		returnFromPayPal("spoofcard://paypal-return?is_approved=0");
		AlertDialog declined = popup("Your payment was declined.");
		returnFromPayPal("spoofcard://paypal-cancel");
		// The same dialog is still the latest one, so the cancel return showed none and started no
		// activity.
		assertSame(declined, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Signs in the seed account with this token and opens Purchase once its amounts show. */
	static Purchase open(String token) {
		signedIn(token);
		// A fresh Purchase is started through AppController rather than built directly, so next
		// can pick it up.
		AppController.singleton.displayPurchaseScreen();
		Purchase purchase = next(Purchase.class);
		waitFor(() -> purchase.findViewById(2015) != null);
		return purchase;
	}

	private static String receipt(Purchase purchase) {
		StringBuilder text = new StringBuilder();
		// The four label fields are joined in this order with " / ", and nothing is put before the
		// first.
		for (String label : new String[] { "creditAmountLabel", "creditPriceLabel", "discountPriceLabel", "finalPriceLabel" })
			text.append(text.length() == 0 ? "" : " / ").append(((TextView) ReflectionHelpers.getField(purchase, label)).getText());
		return text.toString();
	}

	private static void redeemCoupon(Purchase purchase, String code) {
		((View) ReflectionHelpers.getField(purchase, "couponButton")).performClick();
		// The coupon dialog's custom view is the EditText for the code.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void enterPostalCode() {
		AlertDialog dialog = popup("Enter the card's billing postal code.");
		((EditText) dialog.findViewById(7001)).setText("10001");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for a dialog with this message to show and returns it. */
	private static AlertDialog popup(String message) {
		AlertDialog[] dialog = new AlertDialog[1];
		// The dialog must be showing and must carry this exact message. String.valueOf turns a
		// missing message into "null", which never equals one of these texts.
		waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
				&& message.equals(String.valueOf(shadowOf(dialog[0]).getMessage())));
		return dialog[0];
	}

	/** Opens the app at a PayPal return URL, as the browser does. */
	private static void returnFromPayPal(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Checks that the manifest routes this URL to Purchase before building it.
		assertEquals(Purchase.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// A new Purchase is built with the URL intent, as the browser would launch it.
		Robolectric.buildActivity(Purchase.class, intent).setup();
		waitFor(() -> true);
	}

	private static int credits(String token) {
		// The credit count is read from the server's record for this token.
		return SpoofingAPIServer.shared().getAccount(token).get("credits").getAsInt();
	}
}
