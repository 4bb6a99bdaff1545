package com.torteren.gangster.datatypes;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CallPluginsAdapter implements JsonSerializer<CallPlugins>
{
	@Override
	public JsonElement serialize(CallPlugins toSerialize, Type arg1, JsonSerializationContext jsc) {
		// Writes every event type as it is, without the outbound-call filter that CallAdapter
		// applies.
		return jsc.serialize(toSerialize.eventTypes);
	}

}
