/*
 * Builds a demo account, adds calls through the app's own spoofingAPI requests, and opens
 * Recordings once its list shows them. Rows are counted and tapped past the pull-to-refresh header
 * at list position 0. Selecting the first row downloads its recording into the cache.
 * ShadowMediaPlayer, told the file lasts 2 s, then drives the time labels. send blocks on each API
 * request and fails the test on an API error or a timeout, so setup calls have ended before the
 * screen loads.
 */
package com.torteren.gangster.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Call;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.spoofingapi.SpoofingAPIServer;

/** The account's recordings from the API; play, pause, seek, share and delete them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends AppTestCase {
	@Test
	public void listShowsTheAccountsRecordingsAndPullToRefreshReloads() throws Exception {
		// With no calls, the empty-text view shows.
		Recordings screen = openRecordings(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
		// These calls are made after the list loaded, so only the pull below shows them.
		makeCall("+12125550101");
		makeCall("+12125550102");
		ListView list = list(screen);
		// A drag from y 10 to y 400 pulls the list down to reload it.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		// After the reload the list holds both new calls.
		waitFor(() -> rows(screen) == 2);
		assertEquals(View.GONE, screen.findViewById(R.id.empty_text).getVisibility());
		// Newest first.
		assertEquals("(212) 555-0102", ((TextView) list.getChildAt(1).findViewById(R.id.phone)).getText().toString());
	}

	@Test
	public void selectingPlaysTheDownloadPausesSeeksAndShares() throws Exception {
		Recordings screen = openRecordings(1);
		// The cache file is named by the last path segment of the first call's recording URL.
		String url = SpoofingAPIServer.shared().getCalls(AppController.singleton.accountManager.getAccessToken()).get(0).getAsJsonObject("recording").get("url").getAsString();
		File cached = new File(screen.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
		selectAndDownload(screen);
		// Before any playback, the full 2 s remains.
		assertEquals("-0:02", label(screen, R.id.remainingTime));
		// The cached download must match the server's recording byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/spoofing-api/data/recording.wav").toPath()), Files.readAllBytes(cached.toPath()));
		// Advancing the clock 600 ms moves the labels to 0:01 and -0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("0:01", label(screen, R.id.currentTime));
		assertEquals("-0:01", label(screen, R.id.remainingTime));
		// Tapping the playing row pauses it.
		select(screen);
		// While paused, another second leaves the position at 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0:01", label(screen, R.id.currentTime));
		// Touching the seek bar at x 0 seeks back to the start.
		touch(screen.findViewById(R.id.seekBar), MotionEvent.ACTION_DOWN, 0);
		touch(screen.findViewById(R.id.seekBar), MotionEvent.ACTION_UP, 0);
		assertEquals("0:00", label(screen, R.id.currentTime));
		assertEquals("-0:02", label(screen, R.id.remainingTime));
		// The positive choice shares a copy of the audio file, and the negative choice shares a
		// link.
		shareAs(screen, AlertDialog.BUTTON_POSITIVE);
		Intent send = chosen();
		assertEquals("audio/mp3", send.getType());
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared copy holds the same bytes as the cached file.
		assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(copy.toPath()));
		shareAs(screen, AlertDialog.BUTTON_NEGATIVE);
		String text = chosen().getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must end with the server URL followed by /s/ and a single word.
		assertTrue(text, text.matches(".*: " + SpoofingAPIServer.shared().getURL() + "/s/\\w+"));
	}

	@Test
	public void deleteRemovesTheRecordingAndAnAPIErrorShowsThePopup() throws Exception {
		Recordings screen = openRecordings(2);
		selectAndDownload(screen);
		// Deleting the selected row removes it from both the list and the server.
		delete(screen);
		waitFor(() -> rows(screen) == 1);
		assertEquals(1, SpoofingAPIServer.shared().getCalls(AppController.singleton.accountManager.getAccessToken()).size());
		selectAndDownload(screen);
		// Meanwhile the other one goes from the API, as from another phone.
		send(AppController.singleton.spoofingAPI.deleteCallWithSID(AppController.singleton.recordings.get(0).call_sid));
		// The app's delete now fails with the server's not-found error, shown in a popup, and the
		// row stays.
		delete(screen);
		assertEquals("The call was not found.", dialogMessage());
		assertEquals(1, rows(screen));
	}

	@Test
	public void aFailedDownloadLeavesTheRowToTapAgain() throws Exception {
		Recordings screen = openRecordings(1);
		// The call goes from the API, as from another phone, and its recording with it.
		send(AppController.singleton.spoofingAPI.deleteCallWithSID(AppController.singleton.recordings.get(0).call_sid));
		selectAndDownload(screen);
		// The player controls stay hidden after a failed download.
		assertEquals(View.GONE, screen.findViewById(R.id.tableLayout).getVisibility());
	}

	/** A fresh demo account with this many calls, signed in, on the Recordings screen once it has loaded them. */
	private static Recordings openRecordings(int calls) throws Exception {
		// The player here knows no codec: it is told the length of the stand-in's 2 s recording.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Robolectric makes the Application when it is first asked for.
		((AppController) RuntimeEnvironment.getApplication()).createDemoAccount();
		// The demo account is created asynchronously, so the test waits before adding calls.
		waitFor(() -> AppController.singleton.accountManager.hasCreatedAccount);
		// Calls go to +12125550100, +12125550101 and so on. Ten or more calls would append two
		// digits.
		for (int i = 0; i < calls; i++)
			makeCall("+1212555010" + i);
		// Marking the account logged in makes the app open at Features.
		AppController.singleton.accountManager.setIsLoggedIn(true);
		startApp(Features.class);
		AppController.singleton.displayRecordingsScreen();
		Recordings screen = next(Recordings.class);
		// The screen is returned only once it lists every call made above.
		waitFor(() -> rows(screen) == calls);
		return screen;
	}

	private static void makeCall(String number) throws Exception {
		Call call = new Call();
		call.setDestinationAddress(number);
		send(AppController.singleton.spoofingAPI.createCall(call));
	}

	private static void send(SpoofingAPIRequest request) throws Exception {
		// The future completes with null on success or with the error message, which assertNull
		// then shows. A reply slower than 10 s fails with a timeout.
		CompletableFuture<String> error = new CompletableFuture<String>();
		request.connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) { error.complete(null); }
			public void onError(SpoofingAPIError failure, int httpCode) { error.complete(failure.getMessage()); }
		});
		assertNull(error.get(10, TimeUnit.SECONDS));
	}

	private static ListView list(Recordings screen) {
		return (ListView) screen.findViewById(R.id.pull_to_refresh_listview);
	}

	/** Rows under the header; -1 before the list has an adapter. */
	private static int rows(Recordings screen) {
		// getCount includes the header, so subtracting one leaves the recording rows.
		return list(screen).getCount() - 1;
	}

	/** Taps the first row (the list's child after its pull-to-refresh header). */
	private static void select(Recordings screen) {
		// Runs pending main-thread work so the list has laid out its children before the click.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the first recording, since position 0 is the header.
		list(screen).performItemClick(list(screen).getChildAt(1), 1, 0);
	}

	private static void selectAndDownload(Recordings screen) {
		select(screen);
		// Waits until the first recording stops downloading, whether the download succeeded or
		// failed.
		waitFor(() -> !AppController.singleton.recordings.get(0).isDownloading);
	}

	private static String label(Recordings screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void shareAs(Recordings screen, int button) {
		screen.findViewById(R.id.buttonShare).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	private static void delete(Recordings screen) {
		screen.findViewById(R.id.buttonDelete).performClick();
		// The first item of the delete dialog confirms the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The intent shared through the chooser the screen started last. */
	private static Intent chosen() {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The chooser wraps the real share intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void touch(View view, int action, float y) {
		// The event has x 0, the given y, and down and event times of 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
	}
}
