/*
 * Exercises the rules beneath the screens without opening any screen: what AccountManager stores
 * and clears, including its demo status and logout; what ConfigManager and AppController.translate
 * read from config entries set on the shared SpoofingAPIServer before the Application exists; and
 * how the CheckBox and RadioButton widgets respond to touches. Touches are raw MotionEvents at
 * (10,10). A widget's state is read from the resource id of the drawable in its first child
 * ImageView. The state helper flattens an AccountManager into a list, so one assertEquals can
 * compare a live manager with a freshly made one that reads the stored settings.
 */
package com.torteren.gangster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.torteren.gangster.components.AccountManager;
import com.torteren.gangster.components.ConfigManager;
import com.torteren.gangster.datatypes.CallPlugin;
import com.torteren.gangster.datatypes.CallPluginAdapter;
import com.torteren.gangster.datatypes.CallPlugins;
import com.torteren.gangster.widgets.CheckBox;
import com.torteren.gangster.widgets.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.spoofingapi.SpoofingAPIServer;

/** The rules the screens rest on, as the app's start and a finger reach them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestCase {
	/**
	 * The expected plugins, grouped by event type. JsonParser.parseString reads leniently, so the
	 * single quotes parse. substring(1) drops the opening brace so the items test can append the
	 * rest after its own 'note' key.
	 */
	private static final String PLUGINS = "{'outbound-call':{'voice_changer':[{'pitch':-6},{'pitch':2}],'recorder':[{}]},'inbound-call':{'recorder':[{'beep':true}]}}";
	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	@Test
	public void accountSettingsOutliveTheLaunchAndLogoutKeepsOnlyHasLoggedIn() {
		// Creating the lazy Application here sets up AppController.singleton, which the next line
		// reads.
		RuntimeEnvironment.getApplication();
		AccountManager account = AppController.singleton.accountManager;
		account.setAccessToken("tok-1");
		account.setEmailAddress("a@example.com");
		account.setQueuedCallSID("CA1");
		account.setHasCreatedAccount(true);
		account.setIsLoggedIn(true);
		// A demo unless it has both logged in before and been paid.
		for (int i = 0; i < 4; i++) {
			// i walks all four combinations: 0 is neither, 1 is logged in before only, 2 is paid
			// only, 3 is both. Only case 3 is expected not to be a demo.
			account.setHasLoggedIn(i % 2 == 1);
			account.setAccountPaid(i / 2 == 1);
			assertEquals("case " + i, i != 3, account.isDemoAccount());
		}
		account.setCredits(40);
		// Credits live in memory only; a new launch reads the rest back from the settings.
		assertEquals(Arrays.asList("tok-1", "a@example.com", "CA1", true, true, true, true, 0), state(new AccountManager()));
		// After logout the token and email read back empty, and isLoggedIn, isAccountPaid (true
		// since case 3) and credits (40) are cleared. The queued call SID, hasLoggedIn and
		// hasCreatedAccount survive. The check runs on the live manager and on a new one, so the
		// clearing must have reached the stored settings.
		account.setIsLoggedIn(false);
		for (AccountManager m : Arrays.asList(account, new AccountManager()))
			assertEquals(Arrays.asList("", "", "CA1", true, false, true, false, 0), state(m));
	}

	@Test
	public void itemsSettingsAndTranslationsFromTheLoadedConfig() {
		SpoofingAPIServer server = SpoofingAPIServer.shared();
		// The second item is malformed, so the third is never read.
		String items = "[{'description':{'default':'Deep','es':'Grave'},'plugins':{'note':'no event'," + PLUGINS.substring(1) + "},{'description':'malformed'},{'description':{'default':'After'}}]";
		server.setConfigEntry("voice_changers", items);
		server.setConfigEntry("background_noises", items);
		server.setConfigEntry("settings.group_call_max_participants", "5");
		server.setConfigEntry("translations.label_owes", "'%s owes %s.'");
		RuntimeEnvironment.getApplication();
		// The config loads in the background once the Application starts, and waitFor runs the
		// main looper until configLoaded is set.
		waitFor(() -> AppController.singleton.configLoaded);

		List<Object[]> read = new ArrayList<Object[]>();
		for (ConfigManager.VoiceChanger item : AppController.configManager.getVoiceChangers())
			read.add(new Object[] { item.description, item.plugins });
		for (ConfigManager.BackgroundNoise item : AppController.configManager.getBackgroundNoises())
			read.add(new Object[] { item.description, item.plugins });
		// One item per list: both lists come from the same entry, and only its first item is well
		// formed.
		assertEquals(2, read.size());
		for (Object[] item : read) {
			assertEquals(Map.of("default", "Deep", "es", "Grave"), item[0]);
			Map<String, Object> grouped = new HashMap<String, Object>();
			// Each item's plugins are regrouped as event type to pluginsMapForEventType and
			// serialised with CallPluginAdapter. The result is compared with PLUGINS as JSON
			// trees, so key order does not matter and the 'note' entry must be absent.
			for (String eventType : ((CallPlugins) item[1]).eventTypes.keySet())
				grouped.put(eventType, ((CallPlugins) item[1]).pluginsMapForEventType(eventType));
			String json = new GsonBuilder().registerTypeAdapter(CallPlugin.class, new CallPluginAdapter()).create().toJson(grouped);
			assertEquals(JsonParser.parseString(PLUGINS), JsonParser.parseString(json));
		}
		// The settings mix seed values, where the URLs are built on the server's own address, with
		// the integer set above.
		String url = server.getURL();
		assertEquals(Map.of("banner_url", url + "/", "banner_image", url + "/media/banner.png", "require_billing_zipcode", true,
				"in_app_purchase", false, "group_call_max_participants", 5), AppController.configManager.getSettings());
		// translate fills the two %s placeholders in order. A key with no translation comes back
		// as the key itself, and its extra argument is ignored.
		assertEquals("Al owes $4.99.", AppController.singleton.translate("label_owes", "Al", "$4.99"));
		assertEquals("no_such_key", AppController.singleton.translate("no_such_key", "Al"));
	}

	@Test
	public void checkBoxTogglesOnEachReleaseWhileEnabled() {
		CheckBox box = new CheckBox(RuntimeEnvironment.getApplication(), 300, 40);
		// A press that ends in a move rather than a release leaves the box unchecked. Each full
		// press and release flips it, and once the box is disabled a release changes nothing.
		touch(box, DOWN, MOVE);
		assertEquals(R.drawable.checkbox, image(box));
		touch(box, DOWN, UP);
		assertEquals(R.drawable.checkbox_checked, image(box));
		touch(box, DOWN, UP);
		assertEquals(R.drawable.checkbox, image(box));
		box.setEnabled(false);
		touch(box, DOWN, UP);
		assertEquals(R.drawable.checkbox, image(box));
	}

	@Test
	public void radioButtonIsSelectedOnceAndStaysSelected() {
		RadioButton radio = new RadioButton(RuntimeEnvironment.getApplication(), 300, 40);
		List<RadioButton> heard = new ArrayList<RadioButton>();
		radio.setEventListener(heard::add);
		// A tap while disabled must neither select the button nor notify the listener, and the
		// drag after it must not select it either.
		radio.setEnabled(false);
		touch(radio, DOWN, UP);
		radio.setEnabled(true);
		touch(radio, DOWN, MOVE);
		assertEquals(R.drawable.radio_button_off, image(radio));
		// Two taps: the first selects the button and the second leaves it on without notifying
		// again, so the listener hears exactly one event.
		touch(radio, DOWN, UP, DOWN, UP);
		assertEquals(R.drawable.radio_button_on, image(radio));
		assertEquals(List.of(radio), heard);
	}

	/**
	 * Positions in the list: token, email, queued call SID, hasLoggedIn, isLoggedIn,
	 * hasCreatedAccount, isAccountPaid, credits. The assertions above match by position.
	 */
	private static List<Object> state(AccountManager m) {
		return Arrays.asList(m.getAccessToken(), m.emailAddress, m.getQueuedCallSID(), m.hasLoggedIn, m.isLoggedIn, m.hasCreatedAccount, m.isAccountPaid, m.credits);
	}

	/**
	 * Every event has down time and event time 0 and position (10,10), and only the action
	 * differs.
	 */
	private static void touch(View view, int... actions) {
		for (int action : actions)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** The drawable the control's box shows. */
	private static int image(View control) {
		// Assumes the box's ImageView is the control's first child. getCreatedFromResId gives the
		// resource the drawable was loaded from.
		return shadowOf(((ImageView) ((ViewGroup) control).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}
}
