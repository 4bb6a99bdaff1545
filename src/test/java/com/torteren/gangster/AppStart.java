package com.torteren.gangster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torteren.gangster.activities.SplashScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The README's start command (not one of the tests): starts the Spoofing API stand-in as its own
 * process, launches the app at SplashScreen under Robolectric, and once the first screen after
 * the splash is up prints its activity and visible texts and saves a PNG of it.
 */
@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static Process server;

	/** Runs once, in Robolectric's sandbox, where the test and stopServer run too. */
	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "standin.spoofingapi.SpoofingAPIServer", "" + port).inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
		}
		System.setProperty("gangster.server", "http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(SplashScreen.class).setup();
		Intent started = AppTestCase.nextStarted();
		Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, started).setup().get();
		AppTestCase.waitFor(() -> true);

		View root = screen.getWindow().getDecorView();
		System.out.println("First screen after the splash: " + type.getName());
		printTexts(root);

		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/first-screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("Screenshot: " + png);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
