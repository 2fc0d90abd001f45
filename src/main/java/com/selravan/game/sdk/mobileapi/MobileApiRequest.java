/*
 * Sends one mobile API command as a JSON POST. The caller sets the command name and fills the
 * params map. buildJsonStringForBody places both in the base request's parameters just before the
 * base class writes the body.
 */
package com.selravan.game.sdk.mobileapi;

import android.net.Uri;

import com.selravan.game.sdk.osapi.SelravanRequest;
import com.selravan.game.sdk.util.SelravanUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A mobile API command: posted as {"command": name, "params": {...}} to the mobile API endpoint,
 * signed with the app's consumer (two-legged).
 */
public abstract class MobileApiRequest<T extends MobileApiResponse> extends SelravanRequest<T>
{
	private String _commandName;
	private final Map<String, Object> _commandParams = new HashMap<>();

	public MobileApiRequest()
	{
		// false selects two-legged signing with the app's consumer alone.
		super(false);
		setMethod("POST");
	}

	public final void setCommandName(String commandName)
	{
		_commandName = commandName;
	}

	public final Map<String, Object> getCommandParams()
	{
		return _commandParams;
	}

	@Override
	protected String buildJsonStringForBody()
	{
		// The same two keys are put each time, so building the body twice gives the same body.
		_parameters.put("command", _commandName);
		_parameters.put("params", _commandParams);
		return super.buildJsonStringForBody();
	}

	@Override
	protected Uri.Builder getBaseUri()
	{
		return Uri.parse(SelravanUtil.getMobileApiEndpoint()).buildUpon();
	}

	/**
	 * Left empty because the mobile API endpoint is already the full URL, so no path is appended.
	 */
	@Override
	protected void buildEndpoint(Uri.Builder uriBuilder)
	{
	}
}
