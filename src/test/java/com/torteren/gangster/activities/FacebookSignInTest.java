/*
 * Signs in with Facebook from the Login screen, with the user chosen through the
 * facebook.test_user_id system property. It then checks on the shared SpoofingAPIServer which
 * account the resulting access token belongs to: the existing AC1003 for a known user, or a new
 * account plus a linked Facebook identity for an unseen one.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.widgets.ConnectButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.spoofingapi.SpoofingAPIServer;

/** Facebook sign-in through the sign-in stand-in, from Login to Features. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest extends AppTestCase {
	@After
	public void signOutOfFacebook() {
		// Cleared after every test so that a later test's sign-in does not pick up this user id.
		System.clearProperty("facebook.test_user_id");
	}

	@Test
	public void knownUserSignsIn() {
		signInWithFacebook("100001");
		String token = AppController.singleton.accountManager.getAccessToken();
		assertEquals("AC1003", SpoofingAPIServer.shared().getAccount(token).get("sid").getAsString());
	}

	@Test
	public void newUserGetsAnAccountLinkedToFacebook() {
		signInWithFacebook("200002");
		String token = AppController.singleton.accountManager.getAccessToken();
		assertTrue(SpoofingAPIServer.shared().hasIdentity("facebook", "200002"));
		assertNotNull(SpoofingAPIServer.shared().getAccount(token));
	}

	private static void signInWithFacebook(String userId) {
		System.setProperty("facebook.test_user_id", userId);
		// next(Features.class) after the tap fails if any screen other than Features starts, so
		// each test also checks that the sign-in went through.
		Login login = startApp(Login.class);
		// The method screen's first connect button is Facebook's.
		tap(views(login.findViewById(android.R.id.content), ConnectButton.class).get(0));
		next(Features.class);
	}

}
