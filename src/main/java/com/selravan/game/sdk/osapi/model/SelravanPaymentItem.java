/*
 * The item part of a payment, filled through setters and written by Gson under itemId, itemName,
 * unitPrice, imageUrl and description.
 */
package com.selravan.game.sdk.osapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * The item a payment buys.
 */
public final class SelravanPaymentItem
{
	@SerializedName("itemId")
	private String _itemId;
	@SerializedName("itemName")
	private String _itemName;
	/**
	 * An int, so an unset price is sent as 0 rather than left out of the JSON.
	 */
	@SerializedName("unitPrice")
	private int _unitPrice;
	@SerializedName("imageUrl")
	private String _imageUrl;
	@SerializedName("description")
	private String _description;

	public void setItemId(String itemId)
	{
		_itemId = itemId;
	}

	public void setItemName(String itemName)
	{
		_itemName = itemName;
	}

	public void setUnitPrice(int unitPrice)
	{
		_unitPrice = unitPrice;
	}

	public void setImageUrl(String imageUrl)
	{
		_imageUrl = imageUrl;
	}

	public void setDescription(String description)
	{
		_description = description;
	}
}
