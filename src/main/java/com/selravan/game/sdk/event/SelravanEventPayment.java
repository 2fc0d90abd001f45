/*
 * Passes payment page events to every registered PaymentEventListener through one shared instance.
 * The page's create, complete, cancel, error and destroy calls each go to the listener method for
 * the same stage. Listeners are called in the order they were added.
 */
package com.selravan.game.sdk.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Payment page events, handed to every listener added.
 */
public final class SelravanEventPayment extends SelravanEventBase
{
	private static final SelravanEventPayment _instance = new SelravanEventPayment();
	/**
	 * The copy-on-write list lets a listener be added during a dispatch without breaking the loop,
	 * which keeps iterating its earlier snapshot. Nothing here removes listeners, and a listener
	 * added twice hears each event twice.
	 */
	private static final List<PaymentEventListener> _listeners = new CopyOnWriteArrayList<>();

	public interface PaymentEventListener
	{
		void onCreatePayment();

		void onCompletePayment(Map<String, Object> args);

		void onCancelPayment(Map<String, Object> args);

		void onErrorPayment(Exception error);

		void onDestroyPayment();
	}

	private SelravanEventPayment() { }

	public static SelravanEventPayment getInstance()
	{
		return _instance;
	}

	public static void addEventListener(PaymentEventListener listener)
	{
		_listeners.add(listener);
	}

	@Override
	public void onCreate()
	{
		for (PaymentEventListener listener : _listeners)
		{
			listener.onCreatePayment();
		}
	}

	@Override
	public void onComplete(Map<String, Object> params)
	{
		for (PaymentEventListener listener : _listeners)
		{
			listener.onCompletePayment(params);
		}
	}

	@Override
	public void onCancel(Map<String, Object> params)
	{
		for (PaymentEventListener listener : _listeners)
		{
			listener.onCancelPayment(params);
		}
	}

	@Override
	public void onError(Map<String, Object> params)
	{
		// The params map's text form becomes the exception message, and each listener receives the
		// same exception object.
		Exception error = new Exception("payment failed: " + params);
		for (PaymentEventListener listener : _listeners)
		{
			listener.onErrorPayment(error);
		}
	}

	@Override
	public void onDestroy()
	{
		for (PaymentEventListener listener : _listeners)
		{
			listener.onDestroyPayment();
		}
	}
}
