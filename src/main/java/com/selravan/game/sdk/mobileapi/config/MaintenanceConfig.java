/*
 * Maintenance state from the platform config, a flag and a message; a default instance means no
 * maintenance and an empty message.
 */
package com.selravan.game.sdk.mobileapi.config;

import com.google.gson.annotations.SerializedName;

public final class MaintenanceConfig
{
	@SerializedName("maintenance")
	private boolean _maintenance;
	@SerializedName("message")
	private String _message;

	public boolean isMaintenance()
	{
		return _maintenance;
	}

	/** The server's message, never null. */
	public String getMessage()
	{
		return _message == null ? "" : _message;
	}
}
