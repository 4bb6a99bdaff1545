package com.torteren.gangster.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.activities.Features;
import com.torteren.gangster.activities.Login;
import com.torteren.gangster.activities.ProductSpoofBackgroundNoise;
import com.torteren.gangster.activities.ProductSpoofVoiceChanger;
import com.torteren.gangster.widgets.ActionButton;
import com.torteren.gangster.widgets.AudioScrollerItem;
import com.torteren.gangster.widgets.KeypadButton;
import com.torteren.gangster.widgets.PriceTag;
import com.torteren.gangster.widgets.ProductPanel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.List;

import standin.spoofingapi.SpoofingAPIServer;

/** Jobs 8 and 9: a spoofed call from the Features panel, with the chosen item's plugins. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest extends AppTestCase {
	private static final SpoofingAPIServer server = SpoofingAPIServer.shared();

	@Test
	public void voiceChangerCallOnANewDemoAccount() throws Exception {
		// No token yet: the call creates a demo account, whose calls are free.
		placeCall(openProduct(ProductSpoofVoiceChanger.class, 0), AppController.singleton.translate("label_pricetag_free"), "voice_changers", "free-outbound-call");
	}

	@Test
	public void backgroundNoiseCallOnAPaidAccount() throws Exception {
		app().processAccessToken("tok-known-1003");
		app().processAccount(new JSONObject(server.getAccount("tok-known-1003").toString()));
		app().accountManager.setHasLoggedIn(true);
		// The stand-in's rate table charges 1 credit for a US number.
		placeCall(openProduct(ProductSpoofBackgroundNoise.class, 1), "1", "background_noises", "outbound-call");
	}

	@Test
	public void refusedCallShowsTheErrorAndDialsNothing() {
		app().processAccessToken("tok-unknown");
		Activity product = openProduct(ProductSpoofVoiceChanger.class, 0);
		type(product, "+12025550199");
		tap(views(product.getWindow().getDecorView(), ActionButton.class).get(0));
		assertEquals("A valid access token is required.", dialogMessage());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", AppController.singleton.accountManager.getQueuedCallSID());
	}

	private void placeCall(Activity product, String price, String items, String eventType) throws Exception {
		type(product, "+12025550199");
		tap(views(product.getWindow().getDecorView(), AudioScrollerItem.class).get(1));
		TextView priceText = views(views(product.getWindow().getDecorView(), PriceTag.class).get(0), TextView.class).get(0);
		waitFor(() -> priceText.getText().toString().equals(price));

		tap(views(product.getWindow().getDecorView(), ActionButton.class).get(0));
		Intent dial = nextStarted();
		String token = AppController.singleton.accountManager.getAccessToken();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + server.getAccount(token).get("access_number").getAsString(), dial.getDataString());

		// The scroller's second item is the config's first; the call carries its plugins.
		List<JsonObject> calls = server.getCalls(token);
		JsonObject call = calls.get(calls.size() - 1);
		JsonObject config = JsonParser.parseReader(new FileReader("stubs/spoofing-api/data/config.json")).getAsJsonObject();
		assertEquals(config.getAsJsonArray(items).get(0).getAsJsonObject().getAsJsonObject("plugins").get("outbound-call"), call.get("plugins"));
		assertEquals("+12025550199", call.get("destination_address").getAsString());
		assertEquals(true, call.get("inherit_source_address").getAsBoolean());
		assertEquals(eventType, call.get("event_type").getAsString());
		assertEquals(call.get("sid").getAsString(), AppController.singleton.accountManager.getQueuedCallSID());
	}

	/** Opens Features from the Login screen's back button and taps the product's panel. */
	private static <T extends Activity> T openProduct(Class<T> type, int panel) {
		startApp(Login.class).onBackPressed();
		tap(views(next(Features.class).getWindow().getDecorView(), ProductPanel.class).get(panel));
		return next(type);
	}

	/** Types into the number to call; the keypad's buttons run 1-9, +, 0, delete. */
	private static void type(Activity product, String number) {
		List<KeypadButton> keys = views(product.getWindow().getDecorView(), KeypadButton.class);
		for (char c : number.toCharArray())
			tap(keys.get(c == '+' ? 9 : c == '0' ? 10 : c - '1'));
	}

	/** The application is made on first use. */
	private static AppController app() {
		return (AppController) RuntimeEnvironment.getApplication();
	}




}
