package com.selravan.game.sdk.customapi;

import com.selravan.game.sdk.osapi.SelravanResponse;

import okhttp3.Response;

/**
 * An unsigned platform answer (files the platform serves); read as any platform answer.
 */
public abstract class CustomSelravanResponse extends SelravanResponse
{
	protected CustomSelravanResponse(Response response)
	{
		super(response);
	}
}
