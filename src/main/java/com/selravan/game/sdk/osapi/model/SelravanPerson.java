package com.selravan.game.sdk.osapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * A platform user, as the people API's entry gives it.
 */
public final class SelravanPerson
{
	@SerializedName("id")
	private String _id;

	public String getId()
	{
		return _id;
	}
}
