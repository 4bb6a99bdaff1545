package com.torteren.gangster.datatypes;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CallAdapter implements JsonSerializer<Call>
{
	@Override
	public JsonElement serialize(Call toSerialize, Type arg1, JsonSerializationContext jsc) {
		Map<String, Object> parent = new HashMap<String, Object>();
		parent.put("inherit_source_address", toSerialize.inheritSourceAddress);
		parent.put("event_type", toSerialize.eventType);
		parent.put("destination_address", toSerialize.destinationAddress);
		// Only plugins under the "outbound-call" event type are written, grouped by plugin type;
		// this ignores the call's own eventType.
		parent.put("plugins", toSerialize.plugins.pluginsMapForEventType("outbound-call"));
		parent.put("source_address", toSerialize.sourceAddress);
		
		// The keys come from a HashMap, so their order in the JSON is not fixed.
		return jsc.serialize(parent);
	}

}
