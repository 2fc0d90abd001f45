/*
 * One entry of the custom promotion list as Gson reads it: order, UTC start and end, link,
 * portrait and landscape images, and display time. It checks whether the current time falls in its
 * window and whether an identical entry is in another list.
 */
package com.selravan.game.sdk.customapi.model;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.util.DateUtils;

import java.util.List;

/**
 * One custom promotion; dates are UTC "yyyy-MM-dd HH:mm:ss".
 */
public final class CustomPromotion
{
	/**
	 * Boxed, so a missing order stays null instead of becoming 0.
	 */
	@SerializedName("order")
	private Integer _order;
	@SerializedName("startDate")
	private String _startDate;
	@SerializedName("endDate")
	private String _endDate;
	@SerializedName("customPromotionLink")
	private String _customPromotionLink;
	@SerializedName("imageLink")
	private String _imageLink;
	@SerializedName("imageLandscapeLink")
	private String _imageLandscapeLink;
	/**
	 * A missing value reads as 0.
	 */
	@SerializedName("timeToDisplay")
	private int _timeToDisplay;

	public Integer getOrder()
	{
		return _order;
	}

	public boolean isPromotionActive()
	{
		// Both bounds are parsed as UTC, so the window does not move with the device's time zone.
		return DateUtils.matchTimeOfToday(DateUtils.getDateTimeUtc(_startDate), DateUtils.getDateTimeUtc(_endDate));
	}

	/** True when the same promotion is in the list. */
	public boolean isSame(List<CustomPromotion> promotions)
	{
		if (promotions == null)
		{
			return false;
		}
		// Compares serialized JSON rather than fields, so two entries match only when every field
		// Gson writes is equal; Gson leaves out null fields, so null on both sides counts as
		// equal.
		String json = SelravanSdk.GsonHelper.toJson(this);
		for (CustomPromotion promotion : promotions)
		{
			if (json.equals(SelravanSdk.GsonHelper.toJson(promotion)))
			{
				return true;
			}
		}
		return false;
	}

	public String getCustomPromotionLink()
	{
		return _customPromotionLink;
	}

	public String getImageLink()
	{
		return _imageLink;
	}

	public String getImageLandscapeLink()
	{
		return _imageLandscapeLink;
	}

	public int getTimeToDisplay()
	{
		return _timeToDisplay;
	}
}
