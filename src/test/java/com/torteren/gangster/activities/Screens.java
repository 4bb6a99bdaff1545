package com.torteren.gangster.activities;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torteren.gangster.AppController;
import com.torteren.gangster.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Drives the screens the way a user does: signed in from the start, finding and touching the views they build. */
class Screens {
	/** Starts the app signed in with the access token; returns the Features screen it opens. */
	static Features signedIn(String token) {
		RuntimeEnvironment.getApplication();
		AppController.singleton.processAccessToken(token);
		AppController.singleton.accountManager.setIsLoggedIn(true);
		return AppTestCase.startApp(Features.class);
	}

	/** Every view of the type under root, in drawing order. */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The texts of the visible text views under root. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : all(root, TextView.class))
			if (view.getVisibility() == View.VISIBLE)
				texts.add(view.getText().toString());
		return texts;
	}

	static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
