/*
 * Holds the maintenance and version settings from a Config.Get reply. parseJsonBody runs the base
 * parsing and, only on success, converts the generic result into a private holder whose fields map
 * the maintenance and version keys. After a failed reply or a missing key the getters return null,
 * and isMaintenance returns false.
 */
package com.selravan.game.sdk.mobileapi;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.mobileapi.config.MaintenanceConfig;
import com.selravan.game.sdk.mobileapi.config.VersionConfig;

import okhttp3.Response;

@SuppressWarnings("unused")
public class MobileApiConfigGetResponse extends MobileApiResponse
{
	private MaintenanceConfig _maintenanceConfig;
	private VersionConfig _versionConfig;

	MobileApiConfigGetResponse(Response response)
	{
		super(response);
	}

	public MaintenanceConfig getMaintenanceConfig()
	{
		return _maintenanceConfig;
	}

	public VersionConfig getVersionConfig()
	{
		return _versionConfig;
	}

	public boolean isMaintenance()
	{
		return _maintenanceConfig != null && _maintenanceConfig.isMaintenance();
	}

	@Override
	protected void parseJsonBody()
	{
		super.parseJsonBody();

		if (isSuccess())
		{
			Gson gson = SelravanSdk.GsonHelper;
			// A toJson then fromJson round trip turns whatever structure getResult holds into the
			// typed holder.
			ConfigGetJsonObject configGetJsonObject = gson.fromJson(gson.toJson(getResult()), ConfigGetJsonObject.class);
			_maintenanceConfig = configGetJsonObject.getMaintenanceConfig();
			_versionConfig = configGetJsonObject.getVersionConfig();
		}
	}

	private static class ConfigGetJsonObject
	{
		@SerializedName("maintenance")
		private MaintenanceConfig _maintenance;
		@SerializedName("version")
		private VersionConfig _version;

		MaintenanceConfig getMaintenanceConfig()
		{
			return _maintenance;
		}

		VersionConfig getVersionConfig()
		{
			return _version;
		}
	}
}
