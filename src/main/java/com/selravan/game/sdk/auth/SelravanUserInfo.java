/*
 * Keeps the logged-in user's id, session id, OAuth token and secret, and auto-login data in
 * private shared preferences, and copies the token pair onto the SDK's shared consumer. Every call
 * goes through SelravanSdk.getSdkContext, and loading also uses getOAuthConsumer, so
 * SelravanSdk.initialize must have set both first.
 */
package com.selravan.game.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravan.game.sdk.SelravanSdk;

/**
 * The logged-in user, kept across starts; its token is handed to the SDK's OAuth consumer.
 */
public final class SelravanUserInfo
{
	private static final String PREFERENCES = "selravan_user_info";
	private static final String USER_ID = "user_id";
	private static final String SESSION_ID = "session_id";
	private static final String TOKEN = "oauth_token";
	private static final String TOKEN_SECRET = "oauth_token_secret";
	private static final String AUTO_LOGIN_DATA = "auto_login_data";

	private SelravanUserInfo() { }

	private static SharedPreferences preferences()
	{
		return SelravanSdk.getSdkContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void saveUserInfo(LoginResponse loginResponse)
	{
		// apply writes to disk in the background but updates the in-memory values at once, so
		// loadUserInfo right after already reads the new token; a null value from the login
		// removes that key.
		preferences().edit()
				.putString(USER_ID, loginResponse.getUserId())
				.putString(SESSION_ID, loginResponse.getSessionId())
				.putString(TOKEN, loginResponse.getToken())
				.putString(TOKEN_SECRET, loginResponse.getTokenSecret())
				.putString(AUTO_LOGIN_DATA, loginResponse.getAutoLoginData())
				.apply();
		loadUserInfo();
	}

	/** Hands the saved token to the SDK's consumer. */
	public static void loadUserInfo()
	{
		// With no saved login both values are null, so the consumer carries no token.
		SelravanSdk.getOAuthConsumer().setTokenWithSecret(preferences().getString(TOKEN, null), preferences().getString(TOKEN_SECRET, null));
	}

	public static String getUserId() { return preferences().getString(USER_ID, null); }

	public static String getSessionId() { return preferences().getString(SESSION_ID, null); }

	public static void setSessionId(String sessionId) { preferences().edit().putString(SESSION_ID, sessionId).apply(); }

	public static String getAutoLoginData() { return preferences().getString(AUTO_LOGIN_DATA, null); }

	/**
	 * Once this is removed, SelravanSdk.callAutoLoginApiIfNeeded returns early without calling the
	 * platform.
	 */
	public static void clearAutoLoginData() { preferences().edit().remove(AUTO_LOGIN_DATA).apply(); }
}
