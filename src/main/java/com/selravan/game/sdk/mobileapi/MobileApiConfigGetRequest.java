/*
 * Builds the Config.Get request, adding the APK version code and the SDK version to the command
 * parameters just before the body is serialized. The reply is parsed into a
 * MobileApiConfigGetResponse.
 */
package com.selravan.game.sdk.mobileapi;

import com.selravan.game.sdk.SelravanSdk;

import okhttp3.Response;

public final class MobileApiConfigGetRequest extends MobileApiRequest<MobileApiConfigGetResponse>
{
	public MobileApiConfigGetRequest()
	{
		setCommandName("Config.Get");
	}

	@Override
	protected String buildJsonStringForBody()
	{
		getCommandParams().put("versionCode", SelravanSdk.getApkVersionCode());
		getCommandParams().put("sdkVersion", "3.5.0");
		return super.buildJsonStringForBody();
	}

	@Override
	protected MobileApiConfigGetResponse getSelravanResponse(Response response)
	{
		return new MobileApiConfigGetResponse(response);
	}
}
