/*
 * Reads the promotion config answer's JSON object into a single PromotionConfig.
 */
package com.selravan.game.sdk.customapi.promotion;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.customapi.CustomSelravanResponse;
import com.selravan.game.sdk.customapi.model.PromotionConfig;

import okhttp3.Response;

public final class PromotionConfigResponse extends CustomSelravanResponse
{
	// Set by parseJsonBody, which runs inside the super constructor: no initializer here.
	private PromotionConfig _data;

	PromotionConfigResponse(Response response)
	{
		super(response);
	}

	@Override
	protected void parseJsonBody()
	{
		// A failed answer leaves _data null, so callers must check it before asking
		// isUseCustomPromotion; missing keys read as false and null.
		if (isSuccess())
		{
			_data = SelravanSdk.GsonHelper.fromJson(_body, PromotionConfig.class);
		}
	}

	public PromotionConfig getData()
	{
		return _data;
	}
}
