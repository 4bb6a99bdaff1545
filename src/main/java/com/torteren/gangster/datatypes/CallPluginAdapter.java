package com.torteren.gangster.datatypes;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CallPluginAdapter implements JsonSerializer<CallPlugin>
{
	@Override
	public JsonElement serialize(CallPlugin toSerialize, Type arg1, JsonSerializationContext jsc) {
		// A plugin is written as its parameters alone, with nothing else around them.
		return jsc.serialize(toSerialize.parameters);
	}

}
