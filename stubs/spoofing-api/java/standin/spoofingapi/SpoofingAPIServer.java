/*
 * STAND-IN for the Spoofing API service: the maker's web service behind the app, which keeps
 * accounts and credits, places the spoofed phone calls and records them, takes payments, serves
 * the app's config file and media, and shortens links. It places real phone calls and takes real
 * money, so it is not rebuilt; this small server answers the same requests from memory, listening
 * on 127.0.0.1 only, so that the app can run end to end on this machine.
 *
 * Seed data is read from the plain files in stubs/spoofing-api/data (relative to the working
 * directory): config.json (served at /config.json with "{server}" replaced by this server's URL),
 * accounts.json, purchase_amounts.json (with the coupons), access_numbers.json, rates.json, and
 * the icons, banner and audio served at /media/<file>.
 *
 * Routes: the API under /v1 (see api()), plus /config.json, /media/<file>, /recordings/<call>.wav,
 * /s/<code> (short links), /paypal/checkout?tx=<sid> and / (the banner's page). The client sends
 * its access token in the X-Access-Token header. Errors are {"errors":[{"code","message"}]} with
 * an HTTP 4xx: 220 missing or unknown access token, 225 unknown identity, 227 wrong passcode or
 * PIN, 228 bad Facebook token, 232 identity already linked, 236 PIN migrated, 240 no account with
 * that email, 250 unknown purchase amount or card, 260 unknown call, 270 missing parameter.
 *
 * Facebook: the Facebook stand-in signs in a test user whose access token is "fbtoken-<user id>";
 * this server resolves a Facebook access_token to the user id by dropping that prefix.
 * PayPal: a transaction's redirect_url is <server>/paypal/checkout?tx=<sid>. Opening it stands for
 * the buyer approving the payment: the account is credited and the page redirects to the
 * transaction's return URL with is_approved=1.
 *
 * Tests call shared() (one server per JVM on a free port, which also sets the "gangster.server"
 * property); main([port]) runs it as a process on port 8080 by default.
 */
package standin.spoofingapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Every request is answered from JSON objects held in memory, under one lock on this server, and
 * reset() puts all of them back to the seed files, so nothing outlasts the process. Unlike the
 * real service, which places and records phone calls, a call here is only stored: its status stays
 * "queued", and the recording served for any call is the same file, recording.wav. The call's
 * duration is read from that file's header.
 */
public class SpoofingAPIServer implements HttpHandler {

	private static final File DATA = new File("stubs/spoofing-api/data");
	private static SpoofingAPIServer shared;

	private final HttpServer server;
	private final String url;
	private volatile long delay;
	private int nextSid;
	private JsonArray accounts;
	private JsonArray calls;
	private JsonObject amounts;
	private JsonArray accessNumbers;
	private JsonObject rates;
	private Map<String, JsonObject> tokens;
	private Map<String, JsonObject> transactions;
	private Map<String, String> shortURLs;
	private Map<String, JsonElement> configChanges;
	private volatile boolean configAvailable = true;

	/** A failed API request: the HTTP status and the API's error code. */
	private static class Failure extends Exception {
		final int status, code;

		Failure(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public SpoofingAPIServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "spoofing-api");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		reset();
	}

	/**
	 * The property is set again on every call: a class loader of its own (Robolectric's) gets a
	 * server of its own, and the property must point at the one its caller reads.
	 */
	public static synchronized SpoofingAPIServer shared() {
		if (shared == null) {
			try {
				shared = new SpoofingAPIServer(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		System.setProperty("gangster.server", shared.getURL());
		return shared;
	}

	public static void main(String[] args) throws IOException {
		SpoofingAPIServer server = new SpoofingAPIServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Spoofing API stand-in listening on " + server.getURL());
	}

	/*** Test-facing ***/

	public String getURL() {
		return url;
	}

	/**
	 * Changes what /config.json serves, as an edit of the real config would: the entry at a
	 * dotted path ("settings.in_app_purchase") is set to the given JSON; reset() restores the seed.
	 */
	public synchronized void setConfigEntry(String path, String json) {
		configChanges.put(path, JsonParser.parseString(json));
	}

	/** While false, /config.json answers 503, as if the config server were down. */
	public void setConfigAvailable(boolean available) {
		configAvailable = available;
	}

	/** Drops everything the requests changed and reloads the seed files. */
	public synchronized void reset() {
		configChanges = new HashMap<String, JsonElement>();
		configAvailable = true;
		try {
			JsonArray seed = read("accounts.json").getAsJsonArray("accounts");
			amounts = read("purchase_amounts.json");
			accessNumbers = read("access_numbers.json").getAsJsonArray("access_numbers");
			rates = read("rates.json").getAsJsonObject("rates");
			nextSid = 5000;
			accounts = new JsonArray();
			calls = new JsonArray();
			tokens = new HashMap<String, JsonObject>();
			transactions = new HashMap<String, JsonObject>();
			shortURLs = new HashMap<String, String>();
			for (JsonElement element : seed) {
				JsonObject account = element.getAsJsonObject();
				accounts.add(account);
				if (account.has("access_token"))
					tokens.put(account.remove("access_token").getAsString(), account);
				JsonElement seedCalls = account.remove("calls");
				for (JsonElement call : (seedCalls == null) ? new JsonArray() : seedCalls.getAsJsonArray())
					addCall(account, call.getAsJsonObject());
			}
		} catch (IOException e) {
			throw new RuntimeException("Spoofing API stand-in: seed data not readable in " + DATA.getAbsolutePath(), e);
		}
	}

	/** Makes every later request wait this long before it is answered. */
	public void setDelay(long millis) {
		delay = millis;
	}

	/** The account as the API shows it, or null for an unknown token. */
	public synchronized JsonObject getAccount(String accessToken) {
		JsonObject account = tokens.get(accessToken);
		return (account == null) ? null : accountView(account);
	}

	/** The account's calls as stored, each with its plugins and recording, oldest first. */
	public synchronized List<JsonObject> getCalls(String accessToken) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonObject account = tokens.get(accessToken);
		for (JsonElement call : calls)
			if (account != null && str(call.getAsJsonObject(), "account_sid").equals(str(account, "sid")))
				list.add(call.getAsJsonObject().deepCopy());
		return list;
	}

	public synchronized boolean hasIdentity(String provider, String identity) {
		return findIdentity(provider, identity) != null;
	}

	/*** HTTP ***/

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (delay > 0)
				Thread.sleep(delay);
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				if (path.startsWith("/v1/"))
					handleAPI(exchange, path, query);
				else
					handleWeb(exchange, path, query);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void handleWeb(HttpExchange exchange, String path, Map<String, List<String>> query) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/config.json")) {
			String text = new String(Files.readAllBytes(new File(DATA, "config.json").toPath()), StandardCharsets.UTF_8);
			JsonObject config = JsonParser.parseString(text.replace("{server}", url)).getAsJsonObject();
			synchronized (this) {
				for (Map.Entry<String, JsonElement> change : configChanges.entrySet()) {
					String[] keys = change.getKey().split("\\.");
					JsonObject parent = config;
					for (int i = 0; i < keys.length - 1; i++) parent = parent.getAsJsonObject(keys[i]);
					parent.add(keys[keys.length - 1], change.getValue());
				}
			}
			if (configAvailable)
				send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/media/") && name.matches("[\\w-]+\\.(png|wav)") && new File(DATA, name).isFile()) {
			send(exchange, 200, name.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(new File(DATA, name).toPath()));
		} else if (path.startsWith("/recordings/") && findCall(name.replace(".wav", "")) != null) {
			send(exchange, 200, "audio/wav", Files.readAllBytes(new File(DATA, "recording.wav").toPath()));
		} else if (path.startsWith("/s/") && shortURLs.containsKey(name)) {
			redirect(exchange, shortURLs.get(name));
		} else if (path.equals("/paypal/checkout") && transactions.containsKey(first(query, "tx"))) {
			JsonObject transaction = transactions.get(first(query, "tx"));
			if (str(transaction, "status").equals("pending")) {
				credit(findAccount(str(transaction, "account_sid")), transaction);
				transaction.addProperty("status", "approved");
			}
			String returnURL = str(transaction, "return_url");
			redirect(exchange, returnURL + (returnURL.contains("?") ? "&" : "?") + "is_approved=1&transaction_sid=" + str(transaction, "sid"));
		} else if (path.startsWith("/affiliate-portal/purchase-now/access-token/") && tokens.containsKey(name)) {
			// The purchase portal the Credits screen opens in the browser: the account and what it can buy.
			StringBuilder page = new StringBuilder("<html><body><h1>Credits: " + tokens.get(name).get("credits") + "</h1><ul>");
			for (JsonElement amount : amounts.getAsJsonArray("purchase_amounts"))
				page.append("<li>" + amount.getAsJsonObject().get("credits") + " credits: $" + amount.getAsJsonObject().get("amount") + "</li>");
			send(exchange, 200, "text/html", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/")) {
			send(exchange, 200, "text/html", "<html><body><h1>Spoofing API stand-in</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleAPI(HttpExchange exchange, String path, Map<String, List<String>> query) throws IOException {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		String[] parts = path.split("/");
		JsonObject reply = new JsonObject();
		int status = 200;
		try {
			JsonObject account = tokens.get(exchange.getRequestHeaders().getFirst("X-Access-Token"));
			reply.add("resources", api(exchange.getRequestMethod() + " " + parts[2], (parts.length > 3) ? parts[3] : "", query, body, account));
		} catch (Failure failure) {
			JsonObject error = new JsonObject();
			error.addProperty("code", failure.code);
			error.addProperty("message", failure.getMessage());
			reply.add("errors", new JsonArray());
			reply.getAsJsonArray("errors").add(error);
			status = failure.status;
		}
		send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One API request; route is the method and the first path part after /v1, item the part after
	 * that. Returns the reply's "resources".
	 */
	private JsonObject api(String route, String item, Map<String, List<String>> query, JsonObject body, JsonObject account) throws Failure {
		JsonObject resources = new JsonObject();
		switch (route) {
			case "GET identities": {
				JsonArray identities = new JsonArray();
				String identity = first(query, "identity");
				if (findIdentity(first(query, "provider"), identity) != null)
					identities.add(identity(first(query, "provider"), identity, null));
				resources.add("identities", identities);
				return resources;
			}
			case "POST access_reminders":
				for (JsonElement element : accounts) {
					JsonObject candidate = element.getAsJsonObject();
					if (candidate.has("legacy_pin") && str(candidate, "email").equalsIgnoreCase(require(body, "email"))) {
						resources.addProperty("email", str(candidate, "email"));
						return resources;
					}
				}
				throw new Failure(404, 240, "No account was found with that email address.");
			case "POST tokens":
				return signIn(authenticate(item, body));
			case "POST accounts": {
				JsonObject created = new JsonObject();
				created.addProperty("sid", sid("AC"));
				created.addProperty("credits", 0);
				created.addProperty("email", "");
				created.addProperty("is_paid", false);
				created.addProperty("access_number", str(accessNumbers.get(0).getAsJsonObject(), "did"));
				created.add("identities", new JsonArray());
				created.add("credit_cards", new JsonArray());
				accounts.add(created);
				return signIn(created);
			}
			case "GET purchase_amounts":
				return purchaseAmounts(first(query, "category"), first(query, "coupon_code"));
			case "GET access_numbers":
				resources.add("access_numbers", accessNumbers.deepCopy());
				return resources;
			case "GET rates": {
				JsonArray list = new JsonArray();
				for (String eventType : query.keySet()) {
					for (String number : query.get(eventType)) {
						JsonObject rate = new JsonObject();
						rate.addProperty("event_type", eventType);
						rate.addProperty("billed_address", number);
						rate.addProperty("unit_credits", rate(number, eventType));
						list.add(rate);
					}
				}
				resources.add("rates", list);
				return resources;
			}
			case "POST short_urls": {
				String code = Integer.toString(shortURLs.size() + 1000, 36);
				shortURLs.put(code, require(body, "url"));
				JsonObject shortURL = new JsonObject();
				shortURL.addProperty("url", url + "/s/" + code);
				shortURL.addProperty("long_url", require(body, "url"));
				resources.add("short_url", shortURL);
				return resources;
			}
		}

		// Everything below acts on the signed-in account.
		if (account == null)
			throw new Failure(401, 220, "A valid access token is required.");
		switch (route) {
			case "POST credentials": {
				if (!item.equals("facebook") && !item.equals("phone"))
					throw new Failure(400, 270, "Unknown provider: " + item);
				String identity = item.equals("facebook") ? facebookUser(require(body, "access_token")) : require(body, "phone_number");
				if (findIdentity(item, identity) != null)
					throw new Failure(409, 232, "This identity is already linked to an account.");
				account.getAsJsonArray("identities").add(identity(item, identity, item.equals("phone") ? require(body, "passcode") : null));
				JsonObject credential = identity(item, identity, null);
				credential.addProperty("sid", sid("CR"));
				resources.add("credential", credential);
				return resources;
			}
			case "GET account":
				resources.add("account", accountView(account));
				return resources;
			case "PUT account":
				for (String key : new String[] { "email", "first_name", "last_name" })
					if (str(body, key) != null)
						account.addProperty(key, str(body, key));
				resources.add("account", accountView(account));
				return resources;
			case "GET credit_cards":
				resources.add("credit_cards", account.getAsJsonArray("credit_cards").deepCopy());
				return resources;
			case "POST transactions":
				return transaction(item, body, account);
			case "POST calls": {
				JsonObject call = body.deepCopy();
				require(call, "destination_address");
				resources.add("call", callView(addCall(account, call)));
				return resources;
			}
			case "GET calls": {
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonElement call : calls)
					if (str(call.getAsJsonObject(), "account_sid").equals(str(account, "sid")))
						list.add(0, callView(call.getAsJsonObject()));
				int page = Math.max(1, Integer.parseInt(first(query, "page") == null ? "1" : first(query, "page")));
				JsonArray pageCalls = new JsonArray();
				for (int x = (page - 1) * 20; x < Math.min(list.size(), page * 20); x++)
					pageCalls.add(list.get(x));
				resources.add("calls", pageCalls);
				return resources;
			}
			case "DELETE calls": {
				JsonObject call = findCall(item);
				if (call == null || !str(call, "account_sid").equals(str(account, "sid")))
					throw new Failure(404, 260, "The call was not found.");
				calls.remove(call);
				return resources;
			}
		}
		throw new Failure(404, 270, "Unknown request: " + route);
	}

	/*** Rules ***/

	private JsonObject authenticate(String provider, JsonObject body) throws Failure {
		if (provider.equals("legacy_pin")) {
			for (JsonElement element : accounts) {
				JsonObject account = element.getAsJsonObject();
				if (require(body, "pin").equals(str(account, "legacy_pin"))) {
					if (account.has("pin_migrated"))
						throw new Failure(403, 236, "This PIN has been migrated. Sign in with your phone number.");
					return account;
				}
			}
			throw new Failure(401, 227, "The PIN is incorrect.");
		}
		String identity = provider.equals("facebook") ? facebookUser(require(body, "access_token")) : require(body, "phone_number");
		JsonObject account = findIdentity(provider, identity);
		if (account == null)
			throw new Failure(404, 225, "No account has this " + provider + " identity.");
		if (provider.equals("phone") && !identityOf(account, provider, identity).get("passcode").getAsString().equals(require(body, "passcode")))
			throw new Failure(401, 227, "The passcode is incorrect.");
		return account;
	}

	private JsonObject signIn(JsonObject account) {
		String token = "tok-" + sid("") + "-" + Long.toHexString(System.nanoTime());
		tokens.put(token, account);
		JsonObject objToken = new JsonObject();
		objToken.addProperty("access_token", token);
		JsonObject resources = new JsonObject();
		resources.add("account", accountView(account));
		resources.add("token", objToken);
		return resources;
	}

	private JsonObject purchaseAmounts(String category, String couponCode) {
		JsonObject coupon = null;
		for (JsonElement element : amounts.getAsJsonArray("coupons"))
			if (element.getAsJsonObject().get("coupon_code").getAsString().equalsIgnoreCase(String.valueOf(couponCode)))
				coupon = element.getAsJsonObject();
		JsonArray list = new JsonArray();
		for (JsonElement element : amounts.getAsJsonArray("purchase_amounts")) {
			JsonObject amount = element.getAsJsonObject().deepCopy();
			if (category != null && !category.equals(str(amount, "category")))
				continue;
			double price = amount.get("amount").getAsDouble(), discounted = 0;
			if (coupon != null && coupon.has("percentage_discount"))
				discounted = price * (100 - coupon.get("percentage_discount").getAsDouble()) / 100;
			else if (coupon != null)
				discounted = Math.max(0, price - coupon.get("value_discount").getAsDouble());
			discounted = Math.round(discounted * 100) / 100.0;
			amount.addProperty("discounted_amount", discounted);
			amount.addProperty("adjustment_amount", (coupon == null) ? 0 : Math.round((discounted - price) * 100) / 100.0);
			list.add(amount);
		}
		JsonObject resources = new JsonObject();
		resources.add("purchase_amounts", list);
		if (coupon != null)
			resources.add("coupon", coupon.deepCopy());
		return resources;
	}

	/** Card and in-app purchases are credited at once; PayPal ones when the checkout page is opened. */
	private JsonObject transaction(String gateway, JsonObject body, JsonObject account) throws Failure {
		JsonObject transaction = new JsonObject();
		transaction.addProperty("sid", sid("TR"));
		transaction.addProperty("account_sid", str(account, "sid"));
		transaction.addProperty("status", "approved");
		JsonObject amount;
		if (gateway.equals("in_app_billing"))
			amount = findAmount("external_id", str(JsonParser.parseString(require(body, "purchase_data")).getAsJsonObject(), "productId"));
		else
			amount = findAmount("sid", require(body, "purchase_amount_sid"));
		transaction.addProperty("purchase_amount_sid", str(amount, "sid"));
		transaction.add("credits", amount.get("credits"));

		if (gateway.equals("paypal")) {
			transaction.addProperty("status", "pending");
			transaction.addProperty("return_url", require(body, "return_url"));
			JsonObject payPal = new JsonObject();
			payPal.addProperty("type", "paypal");
			payPal.addProperty("redirect_url", url + "/paypal/checkout?tx=" + str(transaction, "sid"));
			transaction.add("gateways", new JsonArray());
			transaction.getAsJsonArray("gateways").add(payPal);
		} else if (gateway.equals("credit_card") && str(body, "credit_card_sid") != null) {
			boolean found = false;
			for (JsonElement card : account.getAsJsonArray("credit_cards"))
				found |= str(card.getAsJsonObject(), "sid").equals(str(body, "credit_card_sid"));
			if (!found)
				throw new Failure(404, 250, "The credit card was not found.");
		} else if (gateway.equals("credit_card")) {
			// Unlike a real card payment, which a card processor can decline, any number with 12
			// or more digits is accepted. The card is stored and the account is credited at once,
			// with no charge made.
			String number = require(body, "number").replaceAll("\\D", "");
			if (number.length() < 12)
				throw new Failure(400, 270, "The card number is not valid.");
			JsonObject card = new JsonObject();
			card.addProperty("sid", sid("CC"));
			card.addProperty("last_four", number.substring(number.length() - 4));
			card.addProperty("expiration_month", body.get("expiration_month").getAsInt());
			card.addProperty("expiration_year", body.get("expiration_year").getAsInt());
			String[] types = { "unknown", "unknown", "unknown", "amex", "visa", "mastercard", "discover", "unknown", "unknown", "unknown" };
			card.addProperty("card_type", types[number.charAt(0) - '0']);
			account.getAsJsonArray("credit_cards").add(card);
		} else if (!gateway.equals("in_app_billing")) {
			throw new Failure(404, 270, "Unknown payment gateway: " + gateway);
		}
		transactions.put(str(transaction, "sid"), transaction);
		if (str(transaction, "status").equals("approved"))
			credit(account, transaction);

		JsonObject view = transaction.deepCopy();
		view.remove("account_sid");
		view.remove("return_url");
		JsonObject resources = new JsonObject();
		resources.add("transaction", view);
		resources.add("account", accountView(account));
		return resources;
	}

	private void credit(JsonObject account, JsonObject transaction) {
		account.addProperty("credits", account.get("credits").getAsInt() + transaction.get("credits").getAsInt());
		account.addProperty("is_paid", true);
	}

	/** Credits per unit for the number's country (by its calling code) and the event type. */
	private int rate(String number, String eventType) {
		String country = "*";
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			country = util.getRegionCodeForCountryCode(util.parse(number, "US").getCountryCode());
		} catch (Exception e) {
		}
		JsonObject table = rates.has(country) ? rates.getAsJsonObject(country) : rates.getAsJsonObject("*");
		if (!table.has(eventType))
			table = rates.getAsJsonObject("*");
		return table.has(eventType) ? table.get(eventType).getAsInt() : 0;
	}

	private JsonObject addCall(JsonObject account, JsonObject call) {
		String sid = sid("CA");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		call.addProperty("sid", sid);
		call.addProperty("account_sid", str(account, "sid"));
		if (!call.has("date_created"))
			call.addProperty("date_created", format.format(new Date()));
		call.addProperty("status", "queued");
		JsonObject recording = new JsonObject();
		recording.addProperty("url", url + "/recordings/" + sid + ".wav");
		recording.addProperty("duration", recordingSeconds());
		call.add("recording", recording);
		calls.add(call);
		return call;
	}

	/*** Lookups ***/

	private JsonObject findIdentity(String provider, String identity) {
		for (JsonElement account : accounts)
			if (identityOf(account.getAsJsonObject(), provider, identity) != null)
				return account.getAsJsonObject();
		return null;
	}

	private static JsonObject identityOf(JsonObject account, String provider, String identity) {
		for (JsonElement element : account.getAsJsonArray("identities")) {
			JsonObject candidate = element.getAsJsonObject();
			if (str(candidate, "provider").equals(provider) && str(candidate, "identity").equals(identity))
				return candidate;
		}
		return null;
	}

	private JsonObject findAccount(String sid) {
		for (JsonElement account : accounts)
			if (str(account.getAsJsonObject(), "sid").equals(sid))
				return account.getAsJsonObject();
		return null;
	}

	private JsonObject findCall(String sid) {
		for (JsonElement call : calls)
			if (str(call.getAsJsonObject(), "sid").equals(sid))
				return call.getAsJsonObject();
		return null;
	}

	private JsonObject findAmount(String key, String value) throws Failure {
		for (JsonElement amount : amounts.getAsJsonArray("purchase_amounts"))
			if (str(amount.getAsJsonObject(), key).equals(value))
				return amount.getAsJsonObject();
		throw new Failure(404, 250, "The purchase amount was not found.");
	}

	private static String facebookUser(String accessToken) throws Failure {
		if (!accessToken.startsWith("fbtoken-") || accessToken.length() == "fbtoken-".length())
			throw new Failure(401, 228, "The Facebook access token is not valid.");
		return accessToken.substring("fbtoken-".length());
	}

	/*** Views and helpers ***/

	private static JsonObject accountView(JsonObject account) {
		JsonObject view = new JsonObject();
		for (String key : new String[] { "sid", "credits", "email", "is_paid", "access_number" })
			view.add(key, account.get(key));
		return view;
	}

	private static JsonObject callView(JsonObject call) {
		JsonObject view = call.deepCopy();
		view.remove("account_sid");
		return view;
	}

	private static JsonObject identity(String provider, String identity, String passcode) {
		JsonObject object = new JsonObject();
		object.addProperty("provider", provider);
		object.addProperty("identity", identity);
		if (passcode != null)
			object.addProperty("passcode", passcode);
		return object;
	}

	private int recordingSeconds() {
		try {
			byte[] wav = Files.readAllBytes(new File(DATA, "recording.wav").toPath());
			int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
			return Math.max(1, (wav.length - 44) / byteRate);
		} catch (IOException e) {
			return 1;
		}
	}

	private String sid(String prefix) {
		return prefix + (nextSid++);
	}

	/** The value as a string, or null when it is missing or JSON null. */
	private static String str(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return (value == null || value.isJsonNull()) ? null : value.getAsString();
	}

	private static String require(JsonObject object, String key) throws Failure {
		String value = str(object, key);
		if (value == null || value.isEmpty())
			throw new Failure(400, 270, "The parameter " + key + " is required.");
		return value;
	}

	private static String first(Map<String, List<String>> query, String key) {
		List<String> values = query.get(key);
		return (values == null) ? null : values.get(0);
	}

	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] parts = pair.split("=", 2);
			query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<String>())
					.add(URLDecoder.decode((parts.length > 1) ? parts[1] : "", StandardCharsets.UTF_8));
		}
		return query;
	}

	private static JsonObject read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, (data.length == 0) ? -1 : data.length);
		exchange.getResponseBody().write(data);
	}
}
