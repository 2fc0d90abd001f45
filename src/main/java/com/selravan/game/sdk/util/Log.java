package com.selravan.game.sdk.util;

/**
 * The SDK's log lines, under one tag.
 */
public final class Log
{
	private static final String TAG = "SelravanSdk";

	private Log() { }

	public static void d(String message)
	{
		android.util.Log.d(TAG, message);
	}

	public static void e(String message)
	{
		android.util.Log.e(TAG, message);
	}
}
