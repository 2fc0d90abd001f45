package com.selravan.game.sdk.oauth;

import java.util.SortedSet;

import oauth.signpost.exception.OAuthException;
import okhttp3.HttpUrl;
import okhttp3.Request;
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

/**
 * OAuth 1.0a consumer signing okhttp3 requests (HMAC-SHA1, Authorization header).
 */
public class OAuthConsumer extends OkHttpOAuthConsumer
{
	private HttpParameters _additionalParameters;

	public OAuthConsumer(String consumerKey, String consumerSecret)
	{
		super(consumerKey, consumerSecret);
	}

	/** The parameters are signed and sent in the query, as the platform reads them. */
	public void setAdditionalParameters(HttpParameters additionalParameters)
	{
		super.setAdditionalParameters(additionalParameters);
		_additionalParameters = additionalParameters;
	}

	/** Returns the signed request. */
	public Request sign(Request request) throws OAuthException
	{
		if (_additionalParameters != null)
		{
			HttpUrl.Builder url = request.url().newBuilder();
			for (String key : _additionalParameters.keySet())
			{
				SortedSet<String> values = _additionalParameters.get(key);
				for (String value : values)
				{
					url.addQueryParameter(key, value);
				}
			}
			request = request.newBuilder().url(url.build()).build();
		}
		return (Request) super.sign(request).unwrap();
	}
}
