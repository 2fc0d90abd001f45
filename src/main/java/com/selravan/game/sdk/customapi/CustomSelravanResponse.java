package com.selravan.game.sdk.customapi;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A plain (unsigned) platform answer: its HTTP code and body; subclasses parse the body.
 */
public abstract class CustomSelravanResponse
{
	protected final int _responseCode;
	protected final String _body;

	protected CustomSelravanResponse(Response response)
	{
		_responseCode = response.code();
		ResponseBody responseBody = response.body();
		try
		{
			_body = responseBody != null ? responseBody.string() : "";
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		if (isSuccess())
		{
			parseJsonBody();
		}
	}

	public boolean isSuccess()
	{
		return _responseCode / 100 == 2;
	}

	public final int getResponseCode()
	{
		return _responseCode;
	}

	protected abstract void parseJsonBody();
}
