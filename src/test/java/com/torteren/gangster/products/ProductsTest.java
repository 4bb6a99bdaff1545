package com.torteren.gangster.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.spoofingapi.SpoofingAPIServer;

/** A spoofed call from the Features panel, with the chosen item's plugins. */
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
		paidAccount();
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

	@Test
	public void voiceChangerClosedWithoutBackStopsItsPreview() {
		closedWithoutBackStopsItsPreview(ProductSpoofVoiceChanger.class, 0);
	}

	@Test
	public void backgroundNoiseClosedWithoutBackStopsItsPreview() {
		closedWithoutBackStopsItsPreview(ProductSpoofBackgroundNoise.class, 1);
	}

	@Test
	public void audioItemsGetOverMissingAndDamagedMedia() throws Exception {
		server.setConfigEntry("voice_changers", "[" + audioItem("gone.png", "voice_high.wav") + "," + audioItem("voice_deep.png", "gone.wav") + "]");
		// The player takes a file that starts as a WAV file does; any other is damaged.
		DataSource.setFileDescriptorTransform((fd, offset) -> head(fd));
		ShadowMediaPlayer.addException(DataSource.toDataSource("bad!"), new IOException("damaged"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Activity product = openProduct(ProductSpoofVoiceChanger.class, 0);
		List<AudioScrollerItem> items = views(product.getWindow().getDecorView(), AudioScrollerItem.class);
		// An icon that is gone, then a preview that is gone: each item stops loading.
		waitFor(() -> !loading(items.get(1)) && !loading(items.get(2)));
		tap(items.get(2));
		tap(items.get(2));
		waitFor(() -> !loading(items.get(2)));
		// A damaged preview in the cache is fetched again and played.
		Files.write(new File(product.getCacheDir(), "voice_high.wav").toPath(), "bad!".getBytes());
		tap(items.get(1));
		tap(items.get(1));
		waitFor(items.get(1)::isPlaying);
	}

	@Test
	public void aNumberPricedBeforeIsNotAskedForAgain() throws Exception {
		paidAccount();
		Activity product = openProduct(ProductSpoofVoiceChanger.class, 0);
		type(product, "+12025550199");
		TextView priceText = views(views(product.getWindow().getDecorView(), PriceTag.class).get(0), TextView.class).get(0);
		waitFor(() -> priceText.getText().toString().equals("1") && priceText.getVisibility() == View.VISIBLE);
		long settled = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > settled);
		server.setDelay(2000);
		try {
			// Delete the last digit and type it again: the shorter number is asked for, the whole one is known.
			tap(views(product.getWindow().getDecorView(), KeypadButton.class).get(11));
			type(product, "9");
			assertEquals(View.VISIBLE, priceText.getVisibility());
			assertEquals("1", priceText.getText().toString());
		} finally {
			server.setDelay(0);
		}
	}

	/** Rotation, or the system ending the screen: it is destroyed with no back press. */
	private static void closedWithoutBackStopsItsPreview(Class<? extends Activity> type, int panel) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ActivityController<? extends Activity> screen = openProductScreen(type, panel);
		AudioScrollerItem item = views(screen.get().getWindow().getDecorView(), AudioScrollerItem.class).get(1);
		tap(item);
		tap(item);
		waitFor(item::isPlaying);
		screen.pause().stop().destroy();
		assertFalse(item.isPlaying());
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

	private static <T extends Activity> T openProduct(Class<T> type, int panel) {
		return openProductScreen(type, panel).get();
	}

	/** Opens Features from the Login screen's back button and taps the product's panel. */
	private static <T extends Activity> ActivityController<T> openProductScreen(Class<T> type, int panel) {
		startApp(Login.class).onBackPressed();
		tap(views(next(Features.class).getWindow().getDecorView(), ProductPanel.class).get(panel));
		Intent started = nextStarted();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	/** Types into the number to call; the keypad's buttons run 1-9, +, 0, delete. */
	private static void type(Activity product, String number) {
		List<KeypadButton> keys = views(product.getWindow().getDecorView(), KeypadButton.class);
		for (char c : number.toCharArray())
			tap(keys.get(c == '+' ? 9 : c == '0' ? 10 : c - '1'));
	}

	/** Signed in to the seed account that pays for its calls. */
	private static void paidAccount() throws Exception {
		app().processAccessToken("tok-known-1003");
		app().processAccount(new JSONObject(server.getAccount("tok-known-1003").toString()));
		app().accountManager.setHasLoggedIn(true);
	}

	/** A voice changer of the config whose icon and preview are the stand-in's media files of these names. */
	private static String audioItem(String icon, String preview) {
		String media = server.getURL() + "/media/";
		return "{\"description\":{\"default\":\"" + preview + "\"},\"icon\":{\"default\":\"" + media + icon + "\"},\"preview\":{\"default\":\"" + media + preview + "\"}}";
	}

	/** The item's fourth image is its loading spinner. */
	private static boolean loading(AudioScrollerItem item) {
		return views(item, ImageView.class).get(3).getVisibility() == View.VISIBLE;
	}

	/** The first four bytes of the open file. */
	private static String head(FileDescriptor fd) {
		byte[] head = new byte[4];
		try {
			new FileInputStream(fd).read(head);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new String(head, StandardCharsets.US_ASCII);
	}

	/** The application is made on first use. */
	private static AppController app() {
		return (AppController) RuntimeEnvironment.getApplication();
	}
}
