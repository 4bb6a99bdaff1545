package com.ixlevio.spoofingapi;

import org.json.JSONObject;

/**
 * Both methods are called on the request's background thread; callers move to the UI thread
 * themselves.
 */
public abstract class SpoofingAPIRequestHandler {
	
	public abstract void onLoaded(JSONObject response, int httpCode);
	
	public abstract void onError(SpoofingAPIError error, int httpCode);
}
