package com.selravan.game.sdk.osapi.people;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanResponse;
import com.selravan.game.sdk.osapi.model.SelravanPerson;

import java.util.List;

import okhttp3.Response;

public final class SelravanPeopleResponse extends SelravanResponse
{
	private SelravanPerson _person;

	public SelravanPeopleResponse(Response response)
	{
		super(response);
	}

	@Override
	protected void parseJsonBody()
	{
		// _person is left null unless the call succeeded and hasEntryElement reports an entry in
		// the body. A selector that matches several people gives a list, and the first is kept.
		if (isSuccess() && isEntryList(_body))
		{
			JsonListObject json = SelravanSdk.GsonHelper.fromJson(_body, JsonListObject.class);
			_person = json.entry.isEmpty() ? null : json.entry.get(0);
		}
		else if (isSuccess() && hasEntryElement(_body))
		{
			JsonObject json = SelravanSdk.GsonHelper.fromJson(_body, JsonObject.class);
			_person = json.entry;
		}
	}

	public SelravanPerson getPerson()
	{
		return _person;
	}

	/**
	 * Gson target for the body; only the "entry" object is mapped.
	 */
	private static class JsonObject extends SelravanResponse.JsonParserObject
	{
		@SerializedName("entry")
		private SelravanPerson entry;
	}

	/**
	 * Gson target for a body whose "entry" is a list of people.
	 */
	private static class JsonListObject extends SelravanResponse.JsonParserObject
	{
		@SerializedName("entry")
		private List<SelravanPerson> entry;
	}
}
