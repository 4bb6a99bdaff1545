/*
 * Adds plugins under two event types, then checks that one event type's map groups them by plugin
 * type. Each type's list keeps the order the plugins were added. The map is serialized through
 * CallPluginAdapter, and only each plugin's parameters are written.
 */
package com.torteren.gangster.datatypes;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class CallPluginsTest {
	
	@Test
	public void groupsOneEventTypeByPluginTypeAndWritesOnlyParameters() throws Exception {
		CallPlugin pitch = new CallPlugin("voice-changer");
		pitch.addParameter("pitch", -4);
		CallPlugin steps = new CallPlugin("voice-changer");
		steps.addParameter("steps", new JSONArray("[1,2]"));
		CallPlugin noise = new CallPlugin("background-noise");
		noise.addParameter("url", "street.mp3");
		CallPlugins plugins = new CallPlugins();
		plugins.addPlugin("outbound-call", pitch);
		plugins.addPlugin("outbound-call", noise);
		plugins.addPlugin("outbound-call", steps);
		plugins.addPlugin("inbound-call", new CallPlugin("recorder"));
		Map<String, ?> map = plugins.pluginsMapForEventType("outbound-call");
		// pitch and steps share the voice-changer type and stay in the order they were added, even
		// though noise was added between them.
		assertEquals(Arrays.asList(pitch, steps), map.get("voice-changer"));
		// The inbound-call recorder is not included, so only the two outbound types are keys.
		assertEquals(2, map.size());
		String json = new GsonBuilder().registerTypeAdapter(CallPlugin.class, new CallPluginAdapter()).create().toJson(map);
		// Both sides are parsed so key order and spacing don't matter. The plugin type appears
		// only as the map key.
		assertEquals(JsonParser.parseString("{\"voice-changer\":[{\"pitch\":-4},{\"steps\":[1,2]}],"
				+ "\"background-noise\":[{\"url\":\"street.mp3\"}]}"), JsonParser.parseString(json));
	}
	
}
