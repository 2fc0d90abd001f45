/*
 * Builds a payment API call whose path is assembled from guid, selector, app id and an optional
 * payment id, with the set SelravanPayment as its JSON body. buildEndpoint reads the fields when
 * it runs, so the setters must be called before the request builds its endpoint.
 */
package com.selravan.game.sdk.osapi.payment;

import android.net.Uri;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.osapi.SelravanRequest;
import com.selravan.game.sdk.osapi.model.SelravanPayment;

import okhttp3.Response;

/**
 * Payment API: payment/{guid}/{selector}/{appId}[/{paymentId}]; a POST sends the payment as its body.
 */
public final class SelravanPaymentRequest extends SelravanRequest<SelravanPaymentResponse>
{
	private String _guid;
	private String _selector;
	private String _appId;
	private String _paymentId;
	private SelravanPayment _payment;

	public SelravanPaymentRequest(boolean isThreeLegged)
	{
		super(isThreeLegged);
	}

	@Override
	protected void buildEndpoint(Uri.Builder builder)
	{
		// With guid g, selector s, app id 1001 and payment id p9 the path becomes
		// payment/g/s/1001/p9. appendEncodedPath adds each value without escaping, so values must
		// already be valid path segments.
		builder.appendEncodedPath("payment");
		builder.appendEncodedPath(_guid);
		builder.appendEncodedPath(_selector);
		builder.appendEncodedPath(_appId);
		// Without a payment id the path ends at the app id.
		if (_paymentId != null)
		{
			builder.appendEncodedPath(_paymentId);
		}
	}

	@Override
	protected String buildJsonStringForBody()
	{
		// Only the payment is written, so parameters set on the base request do not reach this
		// body; an unset payment is written as null.
		return SelravanSdk.GsonHelper.toJson(_payment);
	}

	@Override
	protected SelravanPaymentResponse getSelravanResponse(Response response)
	{
		return new SelravanPaymentResponse(response);
	}

	public void setGuid(String guid)
	{
		_guid = guid;
	}

	public void setSelector(String selector)
	{
		_selector = selector;
	}

	public void setAppId(String appId)
	{
		_appId = appId;
	}

	public void setPaymentId(String paymentId)
	{
		_paymentId = paymentId;
	}

	public void setPayment(SelravanPayment payment)
	{
		_payment = payment;
	}
}
