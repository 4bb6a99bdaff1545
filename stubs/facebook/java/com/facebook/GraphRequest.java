/*
 * Stand-in for the Facebook SDK (a sign-in service), not rebuilt: the "me" request answers the
 * signed-in test user's {"id": ...} on the main looper, where the SDK delivers its callbacks.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new JSONObject(Collections.singletonMap("id", accessToken.userId)), new GraphResponse());
			}
		});
	}
}
