/*
 * Starts the app three ways and checks where it lands. With no session it reaches Login, and with
 * a token processed and marked logged in it reaches Features. A failed config load shows a
 * Connection Error dialog whose Try Again leads to Login.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.spoofingapi.SpoofingAPIServer;

/** The app's start hands off to Login, or to Features once signed in; a config error offers Try Again. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {
	@Test
	public void freshInstallReachesLogin() {
		startApp(Login.class);
	}

	@Test
	public void signedInReachesFeatures() {
		// Creating the application first makes AppController.singleton available.
		RuntimeEnvironment.getApplication();
		AppController.singleton.processAccessToken("tok-known-1003");
		AppController.singleton.accountManager.setIsLoggedIn(true);
		startApp(Features.class);
	}

	@Test
	public void configErrorTryAgainReachesLogin() throws Exception {
		// The finally block restores the config even if this part fails, so later tests still get
		// it.
		SpoofingAPIServer.shared().setConfigAvailable(false);
		try {
			Robolectric.buildActivity(SplashScreen.class).setup();
			dialogMessage();
		} finally {
			// The config is back before Try Again, so the retry can load it and go on to Login.
			SpoofingAPIServer.shared().setConfigAvailable(true);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Error", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(Login.class);
	}
}
