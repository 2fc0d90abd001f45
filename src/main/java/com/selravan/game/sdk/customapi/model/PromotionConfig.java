package com.selravan.game.sdk.customapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * The promotion config file: whether the custom promotion list is used, and where it is.
 */
public final class PromotionConfig
{
	@SerializedName("useCustomPromotion")
	private boolean _useCustomPromotion;
	@SerializedName("customPromotionLink")
	private String _customPromotionLink;

	public boolean isUseCustomPromotion()
	{
		return _useCustomPromotion;
	}

	public String getCustomPromotionLink()
	{
		return _customPromotionLink;
	}
}
