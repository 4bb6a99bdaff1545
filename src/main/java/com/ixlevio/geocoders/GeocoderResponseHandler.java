package com.ixlevio.geocoders;

/**
 * Called on the geocoder's background thread when a lookup fails.
 */
public abstract class GeocoderResponseHandler {
	public abstract void onException(Exception e);
}
