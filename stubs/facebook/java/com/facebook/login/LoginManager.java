/*
 * Stand-in for the Facebook SDK (a sign-in service), not rebuilt. It signs in one local test user,
 * whose id is the system property facebook.test_user_id and whose token is "fbtoken-<id>"; with no
 * id set the sign-in is cancelled.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
	/** The request code the SDK's login activity answers with. */
	private static final int REQUEST_CODE = 0xface;
	private static final String EXTRA_USER_ID = "user_id";
	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					String id = data.getStringExtra(EXTRA_USER_ID);
					callback.onSuccess(new LoginResult(new AccessToken("fbtoken-" + id, id)));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	/**
	 * The SDK starts its login activity for a result. The stand-in's login screen answers at once, and
	 * the answer reaches the activity's onActivityResult on the main looper, as the system hands it
	 * back; the activity forwards it to its CallbackManager.
	 */
	public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
		final String id = System.getProperty("facebook.test_user_id", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent data = id.length() > 0 ? new Intent().putExtra(EXTRA_USER_ID, id) : null;
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, REQUEST_CODE, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
