/*
 * Reads the destination's reply out of a successful response whose body holds a JSON object that
 * maps a key to an inner object. From that inner object it keeps the "body" string and the "rc"
 * number. The getters return what parseJsonBody stored, or null and 0 when it stored nothing.
 */
package com.selravan.game.sdk.osapi.makeRequest;

import com.google.gson.reflect.TypeToken;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public final class SelravanMakeResponse extends SelravanResponse
{
	private String _destinationResponseBody;
	private int _destinationResponseCode;

	public SelravanMakeResponse(@NotNull Response response)
	{
		super(response);
	}

	@Override
	protected void parseJsonBody()
	{
		// A failed response is not parsed, so both getters keep their defaults.
		if (!isSuccess())
		{
			return;
		}

		// Skip any text that precedes the JSON object. A body with no object leaves the
		// destination body null and the code 0.
		int index = _body.indexOf("{");
		if (index < 0)
		{
			return;
		}
		_body = _body.substring(index);

		// Gson is asked for a map of inner maps, so a top-level value that is not an object fails
		// to parse, and inner numbers arrive as Double.
		HashMap<String, Object> jsonMap = SelravanSdk.GsonHelper.fromJson(_body,
				new TypeToken<HashMap<String, HashMap<String, Object>>>() {}.getType());

		Set<Map.Entry<String, Object>> entrySet = jsonMap.entrySet();

		if (entrySet.isEmpty())
		{
			return;
		}

		// Only the first entry the HashMap iterator yields is read; with several top-level keys,
		// HashMap does not define which one that is.
		Map.Entry<String, Object> entry = entrySet.iterator().next();

		@SuppressWarnings("unchecked")
		HashMap<String, Object> responseContents = (HashMap<String, Object>)entry.getValue();

		if (responseContents == null)
		{
			return;
		}

		_destinationResponseBody = (String)responseContents.get("body");

		Double responseCode = (Double)responseContents.get("rc");
		// Example: an rc of 200 arrives as 200.0 and is stored as 200, while a missing rc leaves
		// 0.
		_destinationResponseCode = (responseCode != null) ? responseCode.intValue() : 0;
	}

	public final String getDestinationResponseBody()
	{
		return _destinationResponseBody;
	}

	public final int getDestinationResponseCode()
	{
		return _destinationResponseCode;
	}
}
