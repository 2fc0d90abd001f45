/*
 * Reads a payment API answer and takes the payment from its entry element, with the payment id and
 * transaction page the platform assigned.
 */
package com.selravan.game.sdk.osapi.payment;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanResponse;
import com.selravan.game.sdk.osapi.model.SelravanPayment;

import okhttp3.Response;

public final class SelravanPaymentResponse extends SelravanResponse
{
	private SelravanPayment _payment;

	public SelravanPaymentResponse(Response response)
	{
		super(response);
	}

	@Override
	protected void parseJsonBody()
	{
		// Parsed only when the answer succeeded and hasEntryElement accepts the body; otherwise
		// getPayment returns null.
		if (isSuccess() && hasEntryElement(_body))
		{
			JsonObject json = SelravanSdk.GsonHelper.fromJson(_body, JsonObject.class);
			_payment = json.entry;
		}
	}

	public SelravanPayment getPayment()
	{
		return _payment;
	}

	private static class JsonObject extends SelravanResponse.JsonParserObject
	{
		@SerializedName("entry")
		private SelravanPayment entry;
	}
}
