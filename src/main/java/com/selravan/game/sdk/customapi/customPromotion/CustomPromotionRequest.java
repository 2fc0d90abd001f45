/*
 * Requests the custom promotion list at the link given at construction and reads the answer as a
 * CustomPromotionResponse.
 */
package com.selravan.game.sdk.customapi.customPromotion;

import com.selravan.game.sdk.customapi.CustomSelravanRequest;

import okhttp3.Response;

/**
 * GETs the custom promotion list that the promotion config links.
 */
public final class CustomPromotionRequest extends CustomSelravanRequest<CustomPromotionResponse>
{
	private final String _link;

	public CustomPromotionRequest(String link)
	{
		_link = link;
	}

	@Override
	protected CustomPromotionResponse getCustomSelravanResponse(Response response)
	{
		return new CustomPromotionResponse(response);
	}

	@Override
	protected String getEndPoint()
	{
		// The link is used as the whole endpoint, exactly as the promotion config gave it.
		return _link;
	}
}
