package com.ixlevio.spoofingapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torteren.gangster.Constants;
import com.torteren.gangster.datatypes.Call;
import com.torteren.gangster.datatypes.CallAdapter;
import com.torteren.gangster.datatypes.CallPlugin;
import com.torteren.gangster.datatypes.CallPluginAdapter;
import com.torteren.gangster.datatypes.CallPlugins;
import com.torteren.gangster.datatypes.CallPluginsAdapter;

/**
 * Client for the Spoofing API. Every method only builds a SpoofingAPIRequest; nothing is sent
 * until the caller connects it. The server is Constants.URL_SERVER, and the access token, once
 * set, goes with every request.
 */
public class SpoofingAPI {
	
	/**
	 * Answer to shortenURL: the short URL, or a bare failure.
	 */
	public interface SpoofingAPIURLRequestHandler {
		void onLoaded(String url);
		void onError();
	}
	
	private String apiKey;
	private String authToken;
	private String accessToken = "";
	
	public SpoofingAPI(String apiKey, String authToken) {
		this.apiKey = apiKey;
		this.authToken = authToken;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = (accessToken == null) ? "" : accessToken;
	}
	
	/*** Sign in ***/
	
	/**
	 * resources.identities lists the accounts' identities for this provider and id; empty when
	 * the id is unknown.
	 */
	public SpoofingAPIRequest requestIdentity(String provider, String identity) {
		return request("GET", "/identities" + query("provider", provider, "identity", identity), null);
	}
	
	public SpoofingAPIRequest requestAccessReminder(String provider, String email) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("provider", provider);
		params.put("email", email);
		return request("POST", "/access_reminders", params);
	}
	
	/**
	 * Links a new identity to the account of the current access token; resources.credential.
	 */
	public SpoofingAPIRequest createAccessCredentials(String provider, HashMap<String, Object> params) {
		return request("POST", "/credentials/" + encode(provider), params);
	}
	
	/**
	 * Signs in: resources.account and resources.token.access_token. Params per provider: phone
	 * (phone_number, passcode), legacy_pin (pin), facebook (access_token).
	 */
	public SpoofingAPIRequest authenticateWithProvider(String provider, HashMap<String, Object> params) {
		return request("POST", "/tokens/" + encode(provider), params);
	}
	
	/*** Account ***/
	
	/**
	 * A new demo account: resources.account and resources.token.access_token.
	 */
	public SpoofingAPIRequest createAccount() {
		return request("POST", "/accounts", new HashMap<String, Object>());
	}
	
	public SpoofingAPIRequest requestAccountDetails() {
		return request("GET", "/account", null);
	}
	
	/**
	 * Null arguments leave those fields as they are.
	 */
	public SpoofingAPIRequest updateAccount(String email, String firstName, String lastName, String password) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("first_name", firstName);
		params.put("last_name", lastName);
		params.put("password", password);
		return request("PUT", "/account", params);
	}
	
	public SpoofingAPIRequest requestAccessNumbers() {
		return request("GET", "/access_numbers", null);
	}
	
	public SpoofingAPIRequest requestCreditCards() {
		return request("GET", "/credit_cards", null);
	}
	
	/*** Purchases ***/
	
	/**
	 * resources.purchase_amounts, plus resources.coupon only when the coupon code is valid.
	 */
	public SpoofingAPIRequest requestPurchaseAmounts(String category, String couponCode) {
		return request("GET", "/purchase_amounts" + query("category", category, "coupon_code", couponCode), null);
	}
	
	/**
	 * resources.transaction.gateways[0].redirect_url is the page the buyer approves the payment
	 * on; it then returns to returnURL with is_approved=1, or to cancelURL.
	 */
	public SpoofingAPIRequest createPayPalTransaction(String purchaseAmountSid, String description, String email, String locale,
			String returnURL, String cancelURL, String couponCode, String tag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("purchase_amount_sid", purchaseAmountSid);
		params.put("description", description);
		params.put("email", email);
		params.put("locale", locale);
		params.put("return_url", returnURL);
		params.put("cancel_url", cancelURL);
		params.put("coupon_code", couponCode);
		params.put("tag", tag);
		return request("POST", "/transactions/paypal", params);
	}
	
	/**
	 * Pays with a saved card; resources.account carries the new balance.
	 */
	public SpoofingAPIRequest createCreditCardTransaction(String purchaseAmountSid, String creditCardSid, String couponCode, String tag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("purchase_amount_sid", purchaseAmountSid);
		params.put("credit_card_sid", creditCardSid);
		params.put("coupon_code", couponCode);
		params.put("tag", tag);
		return request("POST", "/transactions/credit_card", params);
	}
	
	/**
	 * Pays with a new card, which the server then keeps with the account.
	 */
	public SpoofingAPIRequest createCreditCardTransaction(String purchaseAmountSid, String number, int expirationMonth, int expirationYear,
			String cvv, String firstName, String lastName, String address, String city, String state, String postalCode,
			String country, String couponCode, String tag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("purchase_amount_sid", purchaseAmountSid);
		params.put("number", number);
		params.put("expiration_month", expirationMonth);
		params.put("expiration_year", expirationYear);
		params.put("cvv", cvv);
		params.put("first_name", firstName);
		params.put("last_name", lastName);
		params.put("address", address);
		params.put("city", city);
		params.put("state", state);
		params.put("postal_code", postalCode);
		params.put("country", country);
		params.put("coupon_code", couponCode);
		params.put("tag", tag);
		return request("POST", "/transactions/credit_card", params);
	}
	
	/**
	 * purchaseData is the INAPP_PURCHASE_DATA JSON text from Google Play.
	 */
	public SpoofingAPIRequest postInAppBillingTransaction(String purchaseData) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("purchase_data", purchaseData);
		return request("POST", "/transactions/in_app_billing", params);
	}
	
	/*** Calls ***/
	
	/**
	 * Keys are event types, values the numbers to price; resources.rates has one entry for each.
	 */
	public SpoofingAPIRequest requestRatesForEvents(HashMap<String, ArrayList<String>> events) {
		StringBuilder url = new StringBuilder("/rates?");
		for (String eventType : events.keySet()) {
			for (String number : events.get(eventType))
				url.append(encode(eventType) + "=" + encode(number) + "&");
		}
		return request("GET", url.toString(), null);
	}
	
	/**
	 * resources.call, with the sid the call is later known by.
	 */
	public SpoofingAPIRequest createCall(Call call) {
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(Call.class, new CallAdapter())
			.registerTypeAdapter(CallPlugin.class, new CallPluginAdapter())
			.registerTypeAdapter(CallPlugins.class, new CallPluginsAdapter())
			.create();
		return requestWithBody("POST", "/calls", gson.toJson(call));
	}
	
	/**
	 * resources.calls, newest first, 20 a page; the first page is 1.
	 */
	public SpoofingAPIRequest requestCalls(int page) {
		return request("GET", "/calls?page=" + page, null);
	}
	
	public SpoofingAPIRequest deleteCallWithSID(String sid) {
		return request("DELETE", "/calls/" + encode(sid), null);
	}
	
	/**
	 * Sends the request at once; the handler gets resources.short_url.url.
	 */
	public void shortenURL(String url, final SpoofingAPIURLRequestHandler handler) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", url);
		request("POST", "/short_urls", params).connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				JSONObject resources = response.optJSONObject("resources");
				JSONObject shortURL = (resources != null) ? resources.optJSONObject("short_url") : null;
				if (shortURL != null && shortURL.optString("url").length() > 0)
					handler.onLoaded(shortURL.optString("url"));
				else
					handler.onError();
			}
			
			public void onError(SpoofingAPIError error, int httpCode) {
				handler.onError();
			}
		});
	}
	
	/*** Helpers ***/
	
	private SpoofingAPIRequest request(String method, String path, HashMap<String, Object> params) {
		// Gson leaves null values out of the body.
		return requestWithBody(method, path, (params == null) ? null : new Gson().toJson(params));
	}
	
	private SpoofingAPIRequest requestWithBody(String method, String path, String body) {
		SpoofingAPIRequest request = new SpoofingAPIRequest(method, Constants.URL_SERVER + "/v1" + path, body);
		request.setHeader("Accept", "application/json");
		request.setHeader("X-API-Key", apiKey);
		request.setHeader("X-Auth-Token", authToken);
		if (accessToken.length() > 0)
			request.setHeader("X-Access-Token", accessToken);
		return request;
	}
	
	/**
	 * Pairs of name and value; pairs whose value is null are skipped.
	 */
	private static String query(String... pairs) {
		StringBuilder query = new StringBuilder();
		for (int x = 0; x + 1 < pairs.length; x += 2) {
			if (pairs[x + 1] != null)
				query.append((query.length() == 0 ? "?" : "&") + pairs[x] + "=" + encode(pairs[x + 1]));
		}
		return query.toString();
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
