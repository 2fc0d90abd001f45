/*
 * Fetches the promotion config file from the endpoint SelravanUtil gives and reads it as a
 * PromotionConfigResponse; its customPromotionLink is the link CustomPromotionRequest takes.
 */
package com.selravan.game.sdk.customapi.promotion;

import com.selravan.game.sdk.customapi.CustomSelravanRequest;
import com.selravan.game.sdk.util.SelravanUtil;

import okhttp3.Response;

/**
 * GETs the promotion config file.
 */
public final class PromotionConfigRequest extends CustomSelravanRequest<PromotionConfigResponse>
{
	@Override
	protected PromotionConfigResponse getCustomSelravanResponse(Response response)
	{
		return new PromotionConfigResponse(response);
	}

	@Override
	protected String getEndPoint()
	{
		return SelravanUtil.getPromotionEndPoint();
	}
}
