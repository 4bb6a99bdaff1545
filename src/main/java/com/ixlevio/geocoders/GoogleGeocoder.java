package com.ixlevio.geocoders;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks addresses up at a geocoding URL, which is given the address as its "address" parameter.
 */
public class GoogleGeocoder {
	
	private String url;
	
	public GoogleGeocoder(String url) {
		this.url = url;
	}
	
	/**
	 * Returns at once; the request runs on its own thread, and a failed request or an HTTP error
	 * goes to the handler's onException.
	 */
	public void geocodeAddress(final String address, final GeocoderResponseHandler handler) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url + "?address=" + URLEncoder.encode(address, "UTF-8")).openConnection();
					try {
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
							throw new IOException("HTTP " + connection.getResponseCode());
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					handler.onException(e);
				}
			}
		}).start();
	}
	
}
