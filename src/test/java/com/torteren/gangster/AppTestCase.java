package com.torteren.gangster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torteren.gangster.activities.Features;
import com.torteren.gangster.activities.SplashScreen;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.spoofingapi.SpoofingAPIServer;

/**
 * Base of the app's tests: the Spoofing API stand-in runs before the Application is created (it
 * is created lazily, on first use), and these helpers drive the app from its own start.
 */
@LazyApplication(LazyLoad.ON)
public abstract class AppTestCase {
	/**
	 * Points the server setting at this sandbox's stand-in, back at its seed data; the app is
	 * created on first use after it. The support library keeps one broadcast manager for the process: it is dropped so that
	 * no receiver of an earlier test's app hears this one.
	 */
	@Before
	public void startServer() {
		SpoofingAPIServer.shared().reset();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Lets the app's own delayed work (the splash timer, Purchase's short delay) end in this test. */
	@After
	public void settle() {
		long end = System.currentTimeMillis() + 1100;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds, letting background requests finish. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** Waits for the next activity the app starts, checks its class and brings it up. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent started = nextStarted();
		if (!started.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + started.getComponent().getClassName() + ", not " + type.getName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Starts the app at its launcher, the splash screen, and returns the screen it hands off to. */
	public static <T extends Activity> T startApp(Class<T> type) {
		Robolectric.buildActivity(SplashScreen.class).setup();
		return next(type);
	}

	/** Waits for the next activity the app starts, whatever it is. */
	public static Intent nextStarted() {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Starts the app signed in with this access token and returns the Features screen it opens. */
	public static Features signedIn(String token) {
		RuntimeEnvironment.getApplication();
		AppController.singleton.processAccessToken(token);
		AppController.singleton.accountManager.setIsLoggedIn(true);
		return startApp(Features.class);
	}

	/** A finger's tap on the view: down, then up, and what it starts runs. */
	public static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> true);
	}

	/** Every view of the type under root, in drawing order. */
	public static <T> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The texts of the visible text views under root. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class))
			if (view.getVisibility() == View.VISIBLE)
				texts.add(view.getText().toString());
		return texts;
	}

	/** The message of the newest dialog, once one is showing. */
	public static String dialogMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
