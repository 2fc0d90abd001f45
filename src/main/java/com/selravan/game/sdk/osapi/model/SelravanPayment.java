package com.selravan.game.sdk.osapi.model;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;
import com.selravan.game.sdk.app.SelravanPaymentActivity;
import com.selravan.game.sdk.app.SelravanWebViewActivity;

/**
 * A payment: what the game posts, and what the platform answers for it (its id and transaction page).
 */
public final class SelravanPayment
{
	@SerializedName("callbackUrl")
	private String _callbackUrl;
	@SerializedName("message")
	private String _message;
	@SerializedName("paymentItem")
	private SelravanPaymentItem _paymentItem;
	@SerializedName("paymentId")
	private String _paymentId;
	@SerializedName("transactionUrl")
	private String _transactionUrl;

	public void setCallbackUrl(String callbackUrl)
	{
		_callbackUrl = callbackUrl;
	}

	public void setMessage(String message)
	{
		_message = message;
	}

	public void setPaymentItem(SelravanPaymentItem paymentItem)
	{
		_paymentItem = paymentItem;
	}

	public String getPaymentId()
	{
		return _paymentId;
	}

	/** Opens the payment's transaction page in SelravanPaymentActivity. */
	public void openTransactionDialog(Activity activity)
	{
		Intent intent = new Intent(activity, SelravanPaymentActivity.class);
		intent.putExtra(SelravanWebViewActivity.KEY_URL, _transactionUrl);
		activity.startActivity(intent);
	}
}
