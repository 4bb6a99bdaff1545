package com.torteren.gangster.datatypes;

import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One plugin of a call, such as a voice changer, with the parameters the API reads. Only the
 * parameters are written to JSON (see CallPluginAdapter); the type is the key it is grouped under.
 */
public class CallPlugin {
	
	private String type;
	public Map<String, Object> parameters = new HashMap<String, Object>();
	
	public CallPlugin(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * A later value under the same key replaces the earlier one. Values from the config file that
	 * are JSON objects, arrays or null are kept as gson elements, so gson writes them back as JSON
	 * rather than as the fields of org.json's classes.
	 */
	public void addParameter(String key, Object value) {
		if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL)
			value = JsonParser.parseString(String.valueOf(value));
		parameters.put(key, value);
	}
	
}
