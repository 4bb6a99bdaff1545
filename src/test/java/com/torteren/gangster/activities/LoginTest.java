/*
 * Drives the Login activity through its widgets and checks the results on the shared
 * SpoofingAPIServer and in the popups. Widgets are found by type and index, and strings are
 * compared with AppController's translations. A phone test taps the second ConnectButton and
 * enters digits with enter. It then waits for a step title with showing, and reads dialogs with
 * popup. popup clears Robolectric's dialog record, so the next check waits for a new dialog. find
 * and showing search the activity held in login, so startApp must set that field before either is
 * called.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevio.widgets.LabelLink;
import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.widgets.ActionButton;
import com.torteren.gangster.widgets.ConnectButton;
import com.torteren.gangster.widgets.Keypad;
import com.torteren.gangster.widgets.PhoneBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.spoofingapi.SpoofingAPIServer;

/** The Login screen's phone, legacy PIN and forgot-info paths, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {
	/**
	 * The activity being tested. startApp sets it, either directly in a test or through
	 * enterPhone, and find and showing search its content view.
	 */
	private Login login;

	@Test
	public void phoneSignUpCreatesAccountWithCredentialsAndEmail() {
		// The ten digits end up stored as +12025550177, with the country code added, which is the
		// identity checked at the end.
		enterPhone("2025550177");
		showing("label_create_passcode");
		enter("4321");
		// On this step the first EditText is the email field. An invalid address must produce a
		// popup, and only a valid one moves on.
		EditText email = find(EditText.class, 0);
		email.setText("not an address");
		tap(find(ActionButton.class, 0));
		assertEquals(text("error_message_invalid_email"), popup());
		email.setText("new@example.com");
		tap(find(ActionButton.class, 0));
		next(Features.class);
		assertTrue(SpoofingAPIServer.shared().hasIdentity("phone", "+12025550177"));
		// The account is looked up on the server by the app's current token, so this reads what
		// sign-up actually saved.
		assertEquals("new@example.com", signedInAccount("email"));
	}

	@Test
	public void phoneSignInRetriesWrongPasscode() {
		// This number already has an account, so the enter-passcode step appears instead of the
		// create step.
		enterPhone("2025550143");
		showing("label_enter_passcode");
		// A wrong passcode shows a popup and returns to the same step, where 1234 then signs in to
		// account AC1003.
		enter("9999");
		assertEquals(text("error_message_invalid_passcode"), popup());
		showing("label_enter_passcode");
		enter("1234");
		next(Features.class);
		assertEquals("AC1003", signedInAccount("sid"));
	}

	@Test
	public void legacyPIN() {
		login = startApp(Login.class);
		// The first LabelLink on Login opens the legacy PIN step.
		tap(find(LabelLink.class, 0));
		enter("1111");
		assertEquals(text("error_message_invalid_pin"), popup());
		showing("label_enter_legacy_pin");
		// This PIN is not used to sign in. It only produces a migration notice, so the PIN step
		// has to be opened again.
		enter("87654321");
		assertEquals("PIN is migrated", popup());
		tap(find(LabelLink.class, 0));
		// This PIN is accepted and signs in to seed account AC1001.
		enter("12345678");
		next(Features.class);
		assertEquals("AC1001", signedInAccount("sid"));
	}

	@Test
	public void forgotLoginInfo() {
		login = startApp(Login.class);
		// A known address gets the info-sent popup. An unknown one gets a dialog that is checked
		// only by its title.
		forgot("legacy@example.com");
		assertEquals(text("popup_message_information_sent"), popup());
		forgot("nobody@example.com");
		dialogMessage();
		assertEquals(text("error_title_request_failed"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void heldKeyCountsEveryRepeat() throws Exception {
		login = startApp(Login.class);
		// The second ConnectButton opens the phone step, and child 0 of its Keypad is the 1 key.
		tap(find(ConnectButton.class, 1));
		View one = find(Keypad.class, 0).getChildAt(0);
		PhoneBox box = find(PhoneBox.class, 0);
		// The key is held for 900 ms, and it repeats at 500, 550 ... 900 ms. That gives far more
		// than the four 1s the assertion needs.
		one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Held while the main thread is busy: the key repeats from 500 ms on, every 50 ms.
		Thread.sleep(900);
		one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> true);
		// The number is passed as the assertion message so a failure shows what was typed.
		assertTrue(box.getPhoneNumber(), box.getPhoneNumber().startsWith("1111"));
	}

	private void enterPhone(String number) {
		login = startApp(Login.class);
		tap(find(ConnectButton.class, 1));
		enter(number);
	}

	/**
	 * The second LabelLink opens the forgot-info dialog. Resetting the record right after taking
	 * this dialog means later checks can only see the result dialog.
	 */
	private void forgot(String email) {
		tap(find(LabelLink.class, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		((EditText) shadowOf(dialog).getView()).setText(email);
		// The positive button sends the request with the typed address.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Presses the digits on the step's keypad (1-9 are its first nine keys, 0 the eleventh), then its continue button. */
	private void enter(String digits) {
		// With "2025550177", '2' presses child 1, each '0' presses child 10, and '7' presses child
		// 6. Child 9 is never pressed.
		Keypad keypad = find(Keypad.class, 0);
		for (char digit : digits.toCharArray())
			tap(keypad.getChildAt(digit == '0' ? 10 : digit - '1'));
		// The continue button is tapped after the digits, so each call to enter submits the step.
		tap(find(ActionButton.class, 0));
	}

	/** Waits for the step whose title is the translation of the key. */
	private void showing(String key) {
		// Polls every TextView under the content view, so the step counts as shown as soon as its
		// translated title appears anywhere.
		waitFor(() -> {
			for (TextView view : views(login.findViewById(android.R.id.content), TextView.class))
				if (view.getText().toString().equals(text(key)))
					return true;
			return false;
		});
	}

	/** The newest popup's message; the next popup is awaited afresh. */
	private static String popup() {
		// The message is read before the reset, because the reset clears the latest dialog that
		// dialogMessage reads from.
		String message = dialogMessage();
		ShadowAlertDialog.reset();
		return message;
	}

	private <T extends View> T find(Class<T> type, int index) {
		// Waits until more than index views of the type exist, then searches again and returns the
		// one at that position.
		waitFor(() -> views(login.findViewById(android.R.id.content), type).size() > index);
		return views(login.findViewById(android.R.id.content), type).get(index);
	}

	private static String text(String key) {
		return AppController.singleton.translate(key);
	}

	private static String signedInAccount(String field) {
		// Reads the server's record of the account the app's token belongs to, not the app's own
		// copy.
		return SpoofingAPIServer.shared().getAccount(AppController.singleton.accountManager.getAccessToken()).get(field).getAsString();
	}
}
