package com.ixlevio.spoofingapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One API call. Nothing is sent until connect; after cancel no callback is made.
 */
public class SpoofingAPIRequest {
	
	private String method;
	private String url;
	private String body;
	private Map<String, String> headers = new HashMap<String, String>();
	private volatile boolean isCancelled = false;
	private volatile HttpURLConnection connection;
	
	SpoofingAPIRequest(String method, String url, String body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}
	
	void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	/**
	 * Sends the request on a new thread. A reply of 400 or above, or one carrying "errors", goes
	 * to onError with the first error's code and message.
	 */
	public void connect(final SpoofingAPIRequestHandler handler) {
		new Thread(new Runnable() {
			public void run() {
				int httpCode = 0;
				JSONObject response;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					for (String name : headers.keySet())
						connection.setRequestProperty(name, headers.get(name));
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream output = connection.getOutputStream();
						output.write(body.getBytes("UTF-8"));
						output.close();
					}
					
					httpCode = connection.getResponseCode();
					InputStream input = (httpCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					while (input != null && (count = input.read(buffer)) > 0)
						data.write(buffer, 0, count);
					if (input != null)
						input.close();
					
					// A reply that is not JSON (an HTML error page) is treated as an empty one.
					String text = data.toString("UTF-8").trim();
					response = new JSONObject(text.startsWith("{") ? text : "{}");
				} catch (Exception e) {
					if (!isCancelled)
						handler.onError(new SpoofingAPIError(0, "Unable to reach the server: " + e.getLocalizedMessage()), httpCode);
					return;
				}
				
				if (isCancelled)
					return;
				
				JSONArray errors = response.optJSONArray("errors");
				JSONObject error = (errors != null) ? errors.optJSONObject(0) : null;
				if (error != null) {
					handler.onError(new SpoofingAPIError(error.optInt("code", httpCode), error.optString("message", null)), httpCode);
				} else if (httpCode >= 400) {
					handler.onError(new SpoofingAPIError(httpCode, "The server answered with HTTP " + httpCode), httpCode);
				} else {
					handler.onLoaded(response, httpCode);
				}
			}
		}).start();
	}
	
	public void cancel() {
		isCancelled = true;
		HttpURLConnection current = connection;
		if (current != null)
			current.disconnect();
	}
}
