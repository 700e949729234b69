/*
 * Converts a key list or an attribute list to a JSON array, delegating to AttributeKeysParser and
 * AttributeJson. It either returns that array or puts it under "keys" or "attributes" in a new
 * object serialised to text. The build methods only forward to the to methods.
 */
package app.net;

import java.util.List;

import app.attributes.AttributeJson;
import client.SdkClient.AttributeKeysParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for building JSON payloads
 */
public abstract class JsonPayloads
{
	public static String toKeysJson(List keys) throws JSONException
	{
		// The result has the form {"keys":[...]}, with one top-level member.
		JSONObject payload = new JSONObject();
		JSONArray keysArray = AttributeKeysParser.toJsonArray(keys);
		payload.put("keys", keysArray);
		return payload.toString();
	}

	public static String toAttributesJson(List attributes) throws JSONException
	{
		JSONObject payload = new JSONObject();
		JSONArray attributesArray = AttributeJson.attributesToJson(attributes);
		payload.put("attributes", attributesArray);
		return payload.toString();
	}

	/**
	 * Unlike the other methods, declares no JSONException.
	 */
	public static JSONArray keysArray(List keys)
	{
		return AttributeKeysParser.toJsonArray(keys);
	}

	public static JSONArray attributesArray(List attributes) throws JSONException
	{
		return AttributeJson.attributesToJson(attributes);
	}

	public static String buildKeysPayload(List keys) throws JSONException
	{
		return toKeysJson(keys);
	}

	public static String buildAttributesPayload(List attributes) throws JSONException
	{
		return toAttributesJson(attributes);
	}
}
