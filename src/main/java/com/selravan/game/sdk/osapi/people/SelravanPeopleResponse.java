package com.selravan.game.sdk.osapi.people;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanResponse;
import com.selravan.game.sdk.osapi.model.SelravanPerson;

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
		// the body.
		if (isSuccess() && hasEntryElement(_body))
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
}
