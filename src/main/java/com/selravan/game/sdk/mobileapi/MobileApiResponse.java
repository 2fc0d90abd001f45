package com.selravan.game.sdk.mobileapi;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanResponse;

import java.util.Map;

import okhttp3.Response;

/**
 * A mobile API answer: {"result": {...}} on success, {"error": {"code": n, "message": "..."}} otherwise.
 */
public class MobileApiResponse extends SelravanResponse
{
	// Set by parseJsonBody, which runs inside the super constructor: no initializers here.
	private Object _result;

	public MobileApiResponse(Response response)
	{
		super(response);
	}

	public Object getResult()
	{
		return _result;
	}

	/** Success only when the platform answered with a result. */
	@Override
	public boolean isSuccess()
	{
		return super.isSuccess() && _result != null;
	}

	@Override
	protected void parseJsonBody()
	{
		JsonObject json;
		try
		{
			json = SelravanSdk.GsonHelper.fromJson(_body, JsonObject.class);
		}
		catch (RuntimeException e)
		{
			json = null;
		}
		_result = json == null ? null : json.result;
		if (_result != null)
		{
			_errorMessage = null;
		}
		else if (json != null && json.error != null && json.error.get("message") != null)
		{
			_errorMessage = json.error.get("message").toString();
		}
	}

	private static class JsonObject extends SelravanResponse.JsonParserObject
	{
		@SerializedName("result")
		private Object result;
		@SerializedName("error")
		private Map<String, Object> error;
	}
}
