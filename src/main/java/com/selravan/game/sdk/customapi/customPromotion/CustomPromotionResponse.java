/*
 * Reads a custom promotion answer, whose body is a JSON array, into a list of CustomPromotion
 * objects.
 */
package com.selravan.game.sdk.customapi.customPromotion;

import com.google.gson.reflect.TypeToken;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.customapi.CustomSelravanResponse;
import com.selravan.game.sdk.customapi.model.CustomPromotion;

import java.util.List;

import okhttp3.Response;

public final class CustomPromotionResponse extends CustomSelravanResponse
{
	// Set by parseJsonBody, which runs inside the super constructor: no initializer here.
	private List<CustomPromotion> _data;

	CustomPromotionResponse(Response response)
	{
		super(response);
	}

	@Override
	protected void parseJsonBody()
	{
		// On failure _data stays null, so getData returns null rather than an empty list; an empty
		// JSON array gives an empty list.
		if (isSuccess())
		{
			// The anonymous TypeToken subclass keeps the list's element type, which Gson needs to
			// build CustomPromotion objects rather than maps.
			_data = SelravanSdk.GsonHelper.fromJson(_body, new TypeToken<List<CustomPromotion>>() {}.getType());
		}
	}

	public List<CustomPromotion> getData()
	{
		return _data;
	}
}
