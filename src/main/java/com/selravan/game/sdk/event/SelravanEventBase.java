package com.selravan.game.sdk.event;

import java.util.Map;

/**
 * What an SDK web page reports while it is open and when it closes.
 */
public abstract class SelravanEventBase
{
	public abstract void onCreate();

	public abstract void onComplete(Map<String, Object> params);

	public abstract void onCancel(Map<String, Object> params);

	public abstract void onError(Map<String, Object> params);

	public abstract void onDestroy();
}
