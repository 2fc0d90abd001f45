/*
 * Holds the SDK's process-wide state in static fields and hands it to the rest of the SDK.
 * initialize reads the app id, consumer key and secret, and environment from string resources. It
 * then builds the shared OAuth consumer and loads the saved user token into it.
 * initializeEndpoints fills the OpenSocial endpoint and the maintenance and version config from
 * the platform. callAutoLoginApiIfNeeded turns saved auto-login data into a LoginResponse.
 * initialize has to run first, because these methods and SelravanUserInfo read the fields it sets.
 */
package com.selravan.game.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.selravan.game.R;
import com.selravan.game.sdk.auth.LoginResponse;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.mobileapi.MobileApiConfigGetResponse;
import com.selravan.game.sdk.mobileapi.MobileApiConfigGetRequest;
import com.selravan.game.sdk.mobileapi.MobileApiRequest;
import com.selravan.game.sdk.mobileapi.MobileApiResponse;
import com.selravan.game.sdk.mobileapi.config.MaintenanceConfig;
import com.selravan.game.sdk.mobileapi.config.OsapiEndpointConfig;
import com.selravan.game.sdk.mobileapi.config.VersionConfig;
import com.selravan.game.sdk.oauth.OAuthConsumer;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.util.SelravanUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry point of the SDK: the app's settings, the OAuth consumer, the platform's endpoints and config.
 */
public final class SelravanSdk
{
	/**
	 * One Gson instance used by the SDK for JSON reads and writes; a Gson instance can be used
	 * from several threads at once.
	 */
	public static final Gson GsonHelper = new Gson();

	/** Set once the game activity has been started from the splash screen. */
	public static boolean isGameRunning;

	private static Context _sdkContext;
	private static String _gameMainActivityClassName;
	private static String _appId;
	private static String _consumerKey;
	private static String _consumerSecret;
	private static String _environment;
	/**
	 * Assigned only in initialize; SelravanUserInfo.loadUserInfo sets the user's token and secret
	 * on this same object.
	 */
	private static OAuthConsumer _oAuthConsumer;
	private static OsapiEndpointConfig _osapiEndpointConfig;
	private static MaintenanceConfig _maintenanceConfig;
	private static VersionConfig _versionConfig;
	/**
	 * Null until an auto-login succeeds, and reset to null at the start of each
	 * callAutoLoginApiIfNeeded.
	 */
	private static LoginResponse _autoLoginResponse;

	private SelravanSdk() { }

	public static void initialize(Context context, String gameMainActivityClassName)
	{
		// The application context is kept rather than the caller's, so this static field does not
		// hold an Activity alive; SelravanUserInfo reads its preferences through it.
		_sdkContext = context.getApplicationContext();
		_gameMainActivityClassName = gameMainActivityClassName;
		_appId = context.getString(R.string.selravan_app_id);
		_consumerKey = context.getString(R.string.selravan_consumer_key);
		_consumerSecret = context.getString(R.string.selravan_consumer_secret);
		_environment = context.getString(R.string.selravan_environment);
		// The consumer must exist before loadUserInfo, which sets the saved token on it, and
		// _sdkContext must already be set because loadUserInfo reads preferences through it.
		_oAuthConsumer = newOAuthConsumerInstance();
		SelravanUserInfo.loadUserInfo();
		SelravanApi.initialize();
		Log.d("SDK initialized, environment: " + _environment);
	}

	public static Context getSdkContext() { return _sdkContext; }

	public static String getGameMainActivityClassName() { return _gameMainActivityClassName; }

	public static String getAppId() { return _appId; }

	/** "stage", "sandbox", or anything else for live. */
	public static String getEnvironment() { return _environment; }

	public static boolean isDevelopmentMode()
	{
		// Putting the constant first keeps a null environment from throwing; any other value, null
		// included, counts as live.
		return "stage".equals(_environment) || "sandbox".equals(_environment);
	}

	public static OAuthConsumer newOAuthConsumerInstance()
	{
		// A fresh consumer with the app's key and secret and no user token, separate from the
		// shared one that getOAuthConsumer returns.
		return new OAuthConsumer(_consumerKey, _consumerSecret);
	}

	/** The consumer carrying the logged-in user's token and token secret. */
	public static OAuthConsumer getOAuthConsumer() { return _oAuthConsumer; }

	public static OkHttpClient.Builder getDefaultOkHttpClient()
	{
		// Returns the builder rather than a client, so callers can add interceptors or change
		// settings before build; connect, write and read each time out after 30 seconds.
		return new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS);
	}

	public static long getApkVersionCode()
	{
		try
		{
			// Reads the installed version code of this app's own package; getLongVersionCode also
			// carries the major version in its high 32 bits.
			return _sdkContext.getPackageManager().getPackageInfo(_sdkContext.getPackageName(), 0).getLongVersionCode();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}

	/** Reads the OpenSocial endpoint and the platform's config; a failed call throws. */
	public static void initializeEndpoints() throws IOException
	{
		// The authority keeps any port, so a host with port 8443 gives host:8443 as the host; this
		// is set even when the config call below fails.
		Uri social = Uri.parse(SelravanUtil.getSocialEndpoint());
		_osapiEndpointConfig = new OsapiEndpointConfig(social.getScheme(), social.getAuthority(), social.getPath());

		MobileApiConfigGetResponse response = new MobileApiConfigGetRequest().execute();
		// A refused or failed config call throws with the platform's message and leaves the
		// earlier maintenance and version config unchanged.
		if (!response.isSuccess())
		{
			throw new IOException(response.getErrorMessage());
		}
		// Missing sections become default objects (no maintenance, empty message, version code 0),
		// so after a successful call isMaintenance and the getters never see null.
		_maintenanceConfig = response.getMaintenanceConfig() != null ? response.getMaintenanceConfig() : new MaintenanceConfig();
		_versionConfig = response.getVersionConfig() != null ? response.getVersionConfig() : new VersionConfig();
	}

	public static OsapiEndpointConfig getOsapiEndpointConfig() { return _osapiEndpointConfig; }

	/**
	 * Needs initializeEndpoints to have succeeded once; before that _maintenanceConfig is null.
	 */
	public static boolean isMaintenance() { return _maintenanceConfig.isMaintenance(); }

	public static MaintenanceConfig getMaintenanceConfig() { return _maintenanceConfig; }

	public static VersionConfig getVersionConfig() { return _versionConfig; }

	/** Sends the saved auto-login data to the platform; its login is kept for getAutoLoginResponse. */
	public static void callAutoLoginApiIfNeeded() throws IOException
	{
		// Cleared first so that a login from an earlier call is not reported when this call finds
		// no data or is refused.
		_autoLoginResponse = null;
		String autoLoginData = SelravanUserInfo.getAutoLoginData();
		if (SelravanUtil.isEmpty(autoLoginData))
		{
			return;
		}

		// An anonymous request whose answer is read as a plain MobileApiResponse; the base class
		// posts the command name and params set below.
		MobileApiRequest<MobileApiResponse> request = new MobileApiRequest<MobileApiResponse>()
		{
			@Override
			protected MobileApiResponse getSelravanResponse(Response response)
			{
				return new MobileApiResponse(response);
			}
		};
		request.setCommandName("Auth.AutoLogin");
		request.getCommandParams().put("autoLoginData", autoLoginData);
		MobileApiResponse response = request.execute();
		if (response.isSuccess())
		{
			// The result arrives as a generic JSON value. Writing it back to JSON and reading it
			// as LoginResponse maps its result, session_id and auto_login_data keys onto the typed
			// fields.
			LoginResponse loginResponse = GsonHelper.fromJson(GsonHelper.toJson(response.getResult()), LoginResponse.class);
			// Throws IllegalStateException when the token, token secret or user id is missing,
			// which leaves _autoLoginResponse null.
			loginResponse.parseResult();
			_autoLoginResponse = loginResponse;
		}
		else
		{
			// A refusal is only logged, and the caller sees null from getAutoLoginResponse.
			Log.d("auto-login refused: " + response.getErrorMessage());
		}
	}

	/** The login from the last auto-login call, or null. */
	public static LoginResponse getAutoLoginResponse() { return _autoLoginResponse; }
}
