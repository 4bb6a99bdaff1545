/*
 * Drives the Account screen after a start that signs in: signedIn, then
 * AppController.displayAccountScreen, with the returned view being the screen's R.id.screen
 * container. The tests read the credits as shown text, follow the banner image's click to the link
 * it opens, and pick an access number in AccessNumberPicker, checking both the stored dial string
 * and the row text.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.torteren.gangster.AccessNumberPicker;
import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.widgets.CellAccessNumber;
import com.torteren.gangster.widgets.SettingsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.spoofingapi.SpoofingAPIServer;

/** The Account screen and its access number picker, for the seed account with 40 credits. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {
	@Test
	public void creditsBannerAndAccessNumberRow() {
		View screen = openAccount("tok-known-1003");
		// Credits arrive from a background request, so the text is polled. The banner is the first
		// ImageView with a click listener, and its drawable also loads later.
		waitFor(() -> texts(screen).contains("40"));
		ImageView banner = views(screen, ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get();
		waitFor(() -> banner.getDrawable() != null);
		banner.performClick();
		// The click starts an activity whose data must be URL_SERVER plus a slash, which is the
		// seed banner_url.
		assertEquals(Constants.URL_SERVER + "/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The account's access number, now known, shows in the row the next time Account opens.
		((Account) screen.getContext()).onBackPressed();
		next(Features.class);
		assertTrue(texts(openAccountAgain()).contains("+44 20 7946 0018"));
	}

	@Test
	public void bannerWithoutALinkOpensNothing() {
		// The settings become an object with only banner_image, so there is no link and a tap must
		// start nothing.
		SpoofingAPIServer.shared().setConfigEntry("settings", "{\"banner_image\":\"" + SpoofingAPIServer.shared().getURL() + "/media/banner.png\"}");
		View screen = openAccount("tok-known-1003");
		views(screen, ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void creditsAreUnknownOnAnAPIError() {
		View screen = openAccount("tok-unknown");
		// An unknown token makes the credits request fail, and the screen then shows "?" in place
		// of a number.
		waitFor(() -> texts(screen).contains("?"));
	}

	@Test
	public void chosenAccessNumberIsStoredAndShownInTheRow() {
		View screen = openAccount("tok-known-1003");
		// The first SettingsItem is the access number row. The picker lists two numbers, with New
		// York first.
		tap(views(screen, SettingsItem.class).get(0));
		AccessNumberPicker picker = next(AccessNumberPicker.class);
		View list = picker.getWindow().getDecorView();
		waitFor(() -> views(list, CellAccessNumber.class).size() == 2);
		CellAccessNumber newYork = views(list, CellAccessNumber.class).get(0);
		assertTrue(texts(newYork).contains("New York"));
		newYork.performClick();
		// Choosing a cell finishes the picker at once and stores the number. The Account row
		// updates later, so its text is polled.
		assertTrue(picker.isFinishing());
		assertEquals("+12125550100", AppController.singleton.getAccessNumberDialString());
		waitFor(() -> texts(screen).contains("+12125550100"));
	}

	private static View openAccount(String token) {
		signedIn(token);
		return openAccountAgain();
	}

	private static View openAccountAgain() {
		AppController.singleton.displayAccountScreen();
		return next(Account.class).findViewById(R.id.screen);
	}
}
