/*
 * Gson deserializer that turns a JSON string element back into an android Uri.
 */
package com.peldaro.android.social.fenvato.common;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a Uri from the string form BBUriSerializer writes.
 */
public class BBUriDeserializer implements JsonDeserializer<Uri> {

	@Override
	public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Uri.parse does not validate its input, so any string becomes a Uri, malformed or not.
		return Uri.parse(json.getAsString());
	}
}
