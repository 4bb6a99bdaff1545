/*
 * Opens Features signed in with a seed token and builds its options menu into a RoboMenu. It then
 * selects items by position to reach each screen. SCREENS fixes the order the menu must have. open
 * turns a screen class into that item index and then awaits that activity. Every test starts from
 * the menu built in openMenuOnFeatures.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.spoofingapi.SpoofingAPIServer;

/** The action bar menu, and the Credits and ExplainCredits screens only it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestCase {
	/**
	 * The expected order of the menu, where index i is item i. open also uses it to pick the item
	 * for a screen.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(Features.class, Recordings.class,
			Account.class, Purchase.class, Credits.class, ExplainCredits.class);

	private Features features;
	private Menu menu;

	@Before
	public void openMenuOnFeatures() {
		features = signedIn("tok-known-1003");
		// RoboMenu collects the items that onCreateOptionsMenu adds, without needing a real action
		// bar.
		menu = new RoboMenu(features);
		features.onCreateOptionsMenu(menu);
	}

	@Test
	public void eachItemOpensItsScreen() {
		// Equal sizes mean the menu has no extra or missing item.
		assertEquals(SCREENS.size(), menu.size());
		for (int i = 0; i < SCREENS.size(); i++) {
			// Only the first three items are checked by id, and they must be 1, 2 and 3. Later
			// items are checked only by the screen they open.
			assertTrue(i >= 3 || menu.getItem(i).getItemId() == i + 1);
			open(SCREENS.get(i));
			// Clears the record of started activities so each iteration starts from an empty
			// record.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		}
	}

	@Test
	public void creditsOpensThePortalWithTheAccessToken() {
		open(Credits.class);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The portal URL carries the access token as a path segment, followed by a query string.
		assertTrue(browser.getDataString().startsWith(SpoofingAPIServer.shared().getURL() + "/affiliate-portal/purchase-now/access-token/tok-known-1003?"));
	}

	@Test
	public void explainCreditsShowsThePanelAndCloses() {
		ExplainCredits explain = open(ExplainCredits.class);
		View screen = explain.findViewById(R.id.screen);
		assertTrue(texts(screen).containsAll(List.of(" Voice Changer ", "Each call uses credits. The price shows before you call.")));
		// The close button is the ImageButton whose parent is the screen itself. ImageButtons
		// nested deeper are skipped.
		views(screen, ImageButton.class).stream().filter(button -> button.getParent() == screen).findFirst().get().performClick();
		assertTrue(explain.isFinishing());
	}

	private <T extends Activity> T open(Class<T> screen) {
		// The item is chosen by the class's position in SCREENS, so that list must match the
		// menu's order.
		features.onOptionsItemSelected(menu.getItem(SCREENS.indexOf(screen)));
		return next(screen);
	}
}
