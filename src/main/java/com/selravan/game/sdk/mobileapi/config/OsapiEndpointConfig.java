package com.selravan.game.sdk.mobileapi.config;

/**
 * Where the OpenSocial API lives: scheme, host and base path.
 */
public final class OsapiEndpointConfig
{
	private final String _scheme;
	private final String _host;
	private final String _endpoint;

	public OsapiEndpointConfig(String scheme, String host, String endpoint)
	{
		_scheme = scheme;
		_host = host;
		_endpoint = endpoint;
	}

	public String getScheme()
	{
		return _scheme;
	}

	public String getHost()
	{
		return _host;
	}

	public String getEndpoint()
	{
		return _endpoint;
	}
}
