package com.selravan.game.sdk.auth;

import com.google.gson.annotations.SerializedName;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;

/**
 * A login from the platform: the browser login's decrypted result, or the auto-login answer.
 * "result" holds the OAuth access token response, form-encoded.
 */
public final class LoginResponse
{
	@SerializedName("result")
	private String _result;
	@SerializedName("session_id")
	private String _sessionId;
	@SerializedName("auto_login_data")
	private String _autoLoginData;

	private transient String _userId;
	private transient String _token;
	private transient String _tokenSecret;

	/** Fills the user id, token and token secret from the result; throws when it holds no token. */
	public void parseResult()
	{
		HttpParameters parameters = OAuth.decodeForm(_result);
		_token = parameters.getFirst(OAuth.OAUTH_TOKEN);
		_tokenSecret = parameters.getFirst(OAuth.OAUTH_TOKEN_SECRET);
		_userId = parameters.getFirst("user_id");
		if (_token == null || _tokenSecret == null || _userId == null)
		{
			throw new IllegalStateException("login result without token");
		}
	}

	public String getUserId() { return _userId; }

	public String getToken() { return _token; }

	public String getTokenSecret() { return _tokenSecret; }

	public String getSessionId() { return _sessionId; }

	public String getAutoLoginData() { return _autoLoginData; }
}
