/*
 * Runs SpoofingAPI requests against the shared SpoofingAPIServer and checks both the JSON the
 * client gets back and what the server recorded (getAccount, getCalls). Each request's handler
 * puts its JSONObject or SpoofingAPIError into the queue answers. The send method then waits up to
 * 10 seconds for that item, so a missing answer shows up as null. The gangster.server property is
 * saved before the class runs and restored afterwards.
 */
package com.ixlevio.spoofingapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torteren.gangster.datatypes.Call;
import com.torteren.gangster.datatypes.CallPlugin;

import standin.spoofingapi.SpoofingAPIServer;

/**
 * The client against the running Spoofing API stand-in.
 */
public class SpoofingAPITest {
	
	/**
	 * Null when the property was unset, in which case restoreServerSetting clears it.
	 */
	private static String previousServer;
	private static SpoofingAPIServer server;
	/**
	 * An instance field, and JUnit makes a new instance for each test method, so each test starts
	 * with an empty queue.
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	
	@BeforeClass
	public static void startServer() {
		// Read before the server is obtained, so the value saved is the one from before this class
		// ran.
		previousServer = System.getProperty("gangster.server");
		server = SpoofingAPIServer.shared();
	}
	
	/**
	 * Leaves the setting as it was, so that the Robolectric tests start their own stand-in (their
	 * class loader has its own copy of the server class).
	 */
	@AfterClass
	public static void restoreServerSetting() {
		if (previousServer == null)
			System.clearProperty("gangster.server");
		else
			System.setProperty("gangster.server", previousServer);
	}
	
	/**
	 * Connects the request; its callback puts the JSONObject, or the SpoofingAPIError, in answers.
	 */
	private SpoofingAPIRequest connect(SpoofingAPIRequest request) {
		// The handler may be called on another thread, and the blocking queue lets the test thread
		// wait for it.
		request.connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				answers.add(response);
			}
			
			public void onError(SpoofingAPIError error, int httpCode) {
				answers.add(error);
			}
		});
		return request;
	}
	
	private Object send(SpoofingAPIRequest request) throws InterruptedException {
		connect(request);
		return answers.poll(10, TimeUnit.SECONDS);
	}
	
	private JSONObject resources(SpoofingAPIRequest request) throws Exception {
		// An error answer makes this cast fail with ClassCastException, which fails the test.
		return ((JSONObject) send(request)).getJSONObject("resources");
	}
	
	@Test
	public void aWrongPasscodeReachesTheHandlerAsError227() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone_number", "+12025550143");
		params.put("passcode", "9999");
		// Passcode 9999 must come back as error 227; the same map with only the passcode changed
		// to 1234 then succeeds.
		SpoofingAPIError error = (SpoofingAPIError) send(new SpoofingAPI("", "").authenticateWithProvider("phone", params));
		assertEquals(227, error.getCode());
		assertTrue(error.getMessage().length() > 0);
		
		params.put("passcode", "1234");
		String token = resources(new SpoofingAPI("", "").authenticateWithProvider("phone", params)).getJSONObject("token").getString("access_token");
		// The server maps the issued token to account AC1003.
		assertEquals("AC1003", server.getAccount(token).get("sid").getAsString());
	}
	
	@Test
	public void cancelStopsTheCallback() throws Exception {
		// The 300 ms delay makes sure cancel runs before any answer; waiting 1 second, longer than
		// the delay, would catch a late callback.
		server.setDelay(300);
		try {
			connect(new SpoofingAPI("", "").requestAccessNumbers()).cancel();
			assertNull(answers.poll(1, TimeUnit.SECONDS));
		} finally {
			// Reset in finally because the server is shared by every test.
			server.setDelay(0);
		}
	}
	
	@Test
	public void aCreatedCallCarriesTheChosenPlugins() throws Exception {
		SpoofingAPI api = new SpoofingAPI("", "");
		String token = resources(api.createAccount()).getJSONObject("token").getString("access_token");
		// Later calls on api are made as the account just created.
		api.setAccessToken(token);
		
		Call call = new Call();
		call.setDestinationAddress("+12025550188");
		call.setSourceAddress("+12025550111");
		call.setEventType("free-outbound-call");
		CallPlugin plugin = new CallPlugin("voice_changer");
		plugin.addParameter("pitch", -6);
		call.plugins.addPlugin("outbound-call", plugin);
		JSONObject created = resources(api.createCall(call)).getJSONObject("call");
		
		// Plugins are grouped by plugin type, so the pitch is read from
		// plugins.voice_changer[0].pitch.
		assertEquals(-6, created.getJSONObject("plugins").getJSONArray("voice_changer").getJSONObject(0).getInt("pitch"));
		JSONArray calls = resources(api.requestCalls(1)).getJSONArray("calls");
		assertEquals(created.getString("sid"), calls.getJSONObject(0).getString("sid"));
		// The recording URL must be built from the server's own address.
		assertTrue(calls.getJSONObject(0).getJSONObject("recording").getString("url").startsWith(server.getURL()));
		// Reading the server's stored call checks what was sent, not only what was echoed back.
		assertEquals(-6, server.getCalls(token).get(0).getAsJsonObject("plugins").getAsJsonArray("voice_changer").get(0).getAsJsonObject().get("pitch").getAsInt());
	}
	
	@Test
	public void ratesGoByCountryAndFreeCallsCostNothing() throws Exception {
		HashMap<String, ArrayList<String>> events = new HashMap<String, ArrayList<String>>();
		// One number per event type, so two rates are expected: 2 units for the London number's
		// outbound call, 0 for the free call.
		events.put("outbound-call", new ArrayList<String>(Arrays.asList("+442079460000")));
		events.put("free-outbound-call", new ArrayList<String>(Arrays.asList("+12025550188")));
		JSONArray rates = resources(new SpoofingAPI("", "").requestRatesForEvents(events)).getJSONArray("rates");
		
		assertEquals(2, rates.length());
		for (int x = 0; x < rates.length(); x++) {
			JSONObject rate = rates.getJSONObject(x);
			assertEquals(rate.getString("event_type").equals("outbound-call") ? 2 : 0, rate.getInt("unit_credits"));
		}
	}
}
