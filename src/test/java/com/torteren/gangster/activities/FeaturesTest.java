/*
 * Tests the Features screen after a sign-in: one ProductPanel per configured product, the error
 * dialog and restart when there are none, picking contacts for a product screen's phone boxes, and
 * the rate prompt that stops once it has been answered. A ContentProvider registered under the
 * contacts authority answers every query with one row, so a picked contact resolves without a real
 * address book. The walks between screens use next, which fails if any other activity starts.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageButton;

import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.ContactsPicker;
import com.torteren.gangster.widgets.PhoneBox;
import com.torteren.gangster.widgets.ProductPanel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.spoofingapi.SpoofingAPIServer;

/** The Features screen, its product screens' contacts picker, the rate prompt and crash reporting (HockeySDK's CrashManager registers on every Features resume below). */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends AppTestCase {
	private static final String TOKEN = "tok-known-1003";

	@Test
	public void onePanelPerProductInOrderOpensItsScreen() {
		// views returns panels in drawing order. The labels carry a space on each side.
		List<ProductPanel> panels = views(signedIn(TOKEN).getWindow().getDecorView(), ProductPanel.class);
		assertEquals(2, panels.size());
		assertTrue(texts(panels.get(0)).contains(" Voice Changer "));
		assertTrue(texts(panels.get(1)).contains(" Background Noise "));
		// next checks the class of the started activity, so each tap verifies both the panel's
		// position and its target screen.
		tap(panels.get(0));
		next(ProductSpoofVoiceChanger.class);
		tap(panels.get(1));
		next(ProductSpoofBackgroundNoise.class);
	}

	@Test
	public void noProductsIsInternalError102AndRestarts() throws Exception {
		// An empty product list makes Features show internal error 102, and its OK button finishes
		// the screen and restarts the app.
		SpoofingAPIServer.shared().setConfigEntry("products", "[]");
		RuntimeEnvironment.getApplication();
		AppController.singleton.accountManager.setIsLoggedIn(true);
		Features features = startApp(Features.class);
		assertEquals("No products are available to display. (102)", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(features::isFinishing);
		// The splash starts first; the config reloading behind it may already have started the next screen.
		Intent started, first = null;
		// Drains every started intent, keeping the one returned last, which the test expects to be
		// SplashScreen.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			first = started;
		assertEquals(SplashScreen.class.getName(), first.getComponent().getClassName());
	}

	@Test
	public void pickedContactFillsOnlyItsPhoneBox() {
		// Registers the Contacts provider below under the contacts authority, so the picked Phone
		// URI is answered in the test.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		tap(views(signedIn(TOKEN).getWindow().getDecorView(), ProductPanel.class).get(0));
		List<PhoneBox> boxes = views(next(ProductSpoofVoiceChanger.class).getWindow().getDecorView(), PhoneBox.class);
		// A pick cancelled on the first box, then a contact picked on the second.
		views(boxes.get(0), ImageButton.class).get(0).performClick();
		ContactsPicker picker = next(ContactsPicker.class);
		// The picker starts its own pick activity for a result. Answering RESULT_CANCELED with no
		// data must leave the first box empty.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		views(boxes.get(1), ImageButton.class).get(0).performClick();
		picker = next(ContactsPicker.class);
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The reply is a Phone row URI with id 1. The provider returns the same row for any URI,
		// and the box shows the number formatted along with the contact's name.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
		waitFor(() -> boxes.get(1).getPhoneNumber().equals("+12025550199"));
		assertTrue(texts(boxes.get(1)).containsAll(List.of("(202) 555-0199", "Alice")));
		// Only the box whose button opened the completed pick is filled.
		assertEquals("", boxes.get(0).getPhoneNumber());
	}

	@Test
	public void ratePromptOnResumeUntilAnswered() {
		RuntimeEnvironment.getApplication();
		// hasLoggedIn is set before the sign-in, and the test expects the rate dialog to be up
		// when Features opens and its negative answer to turn shouldDisplaySixStars off.
		AppController.singleton.accountManager.setHasLoggedIn(true);
		signedIn(TOKEN);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !AppController.singleton.shouldDisplaySixStars());
		// Clearing the recorded dialogs means the null check below can only fail if the reopened
		// Features shows a new one.
		ShadowAlertDialog.reset();
		AppController.singleton.displayFeaturesScreen(false);
		next(Features.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The phone's contacts: one person, whichever row is asked for. */
	public static class Contacts extends ContentProvider {
		/**
		 * Ignores the projection, the selection and the id in the URI, and always returns the same
		 * single row.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone._ID, Phone.DISPLAY_NAME });
			cursor.addRow(new Object[] { "+12025550199", 1, "Alice" });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		/**
		 * The write operations change nothing and return null or 0.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
