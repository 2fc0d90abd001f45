/*
 * Version section of the platform config: version code, whether updating is forced, a description
 * and an update URL. A default instance has code 0, no forced update and null text.
 */
package com.selravan.game.sdk.mobileapi.config;

import com.google.gson.annotations.SerializedName;

public final class VersionConfig
{
	@SerializedName("code")
	private long _code;
	@SerializedName("forceUpdate")
	private boolean _forceUpdate;
	@SerializedName("description")
	private String _description;
	@SerializedName("updateUrl")
	private String _updateUrl;

	public long getCode()
	{
		return _code;
	}

	public boolean isForceUpdate()
	{
		return _forceUpdate;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getUpdateUrl()
	{
		return _updateUrl;
	}
}
