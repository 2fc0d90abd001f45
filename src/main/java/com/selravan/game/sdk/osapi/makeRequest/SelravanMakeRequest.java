/*
 * Posts a makeRequest call to the OpenSocial API carrying a target URL and post data, and reads
 * the answer as a SelravanMakeResponse.
 */
package com.selravan.game.sdk.osapi.makeRequest;

import android.net.Uri;

import com.selravan.game.sdk.osapi.SelravanRequest;

import java.util.HashMap;

import okhttp3.Response;

/**
 * Has the platform post data to a URL and hand back the destination's answer.
 */
public final class SelravanMakeRequest extends SelravanRequest<SelravanMakeResponse>
{
	public SelravanMakeRequest()
	{
		// true is the same base flag that SelravanPaymentRequest passes as isThreeLegged.
		super(true);
		setMethod("POST");
	}

	public void setCallbackUrl(String url)
	{
		// Stored in the base's parameters under "url", next to "postData"; calling again replaces
		// the earlier value.
		_parameters.put("url", url);
	}

	public void setPostData(HashMap<String, String> postData)
	{
		_parameters.put("postData", postData);
	}

	@Override
	protected void buildEndpoint(Uri.Builder builder)
	{
		builder.appendEncodedPath("makeRequest");
	}

	@Override
	protected SelravanMakeResponse getSelravanResponse(Response response)
	{
		return new SelravanMakeResponse(response);
	}
}
