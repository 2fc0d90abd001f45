/*
 * Runs once per process: it initializes the Selravan SDK with the game activity's class name, and
 * on low-memory or trim callbacks asks native code to purge cached data only when its library is
 * ready.
 */
package com.x.dim2;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.selravan.game.sdk.SelravanSdk;
import com.xizegame.zombie.GameContext;
import com.xizegame.zombie.Native;

/**
 * Initializes the Selravan SDK and purges native caches when memory runs low.
 */
public class WasteLandApplication extends Application
{
	private final static String TAG = WasteLandApplication.class.getName();

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate");

		// The activity class is passed by name, so renaming WasteLandActivity updates this value
		// automatically.
		SelravanSdk.initialize(this, WasteLandActivity.class.getName());
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.d(TAG, "onLowMemory");

		// GameContext or Native may not be loadable yet when this callback arrives; the
		// NoClassDefFoundError is caught and logged so the process does not crash.
		try
		{
			if (GameContext.isNativeLibraryReady())
			{
				Native.nativePurgeCachedData();
			}
			else
			{
				Log.d(TAG, "native library is not ready, onLowMemory ignored");
			}
		}
		catch (NoClassDefFoundError e)
		{
			Log.d(TAG, "Multidex is not ready, onLowMemory ignored");
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		Log.d(TAG, "onTrimMemory");

		try
		{
			// Same check as onLowMemory; every trim level purges, whatever its value.
			if (GameContext.isNativeLibraryReady())
			{
				Native.nativePurgeCachedData();
			}
			else
			{
				Log.d(TAG, "native library is not ready, onTrimMemory ignored");
			}
		}
		catch (NoClassDefFoundError e)
		{
			Log.d(TAG, "Multidex is not ready, onLowMemory ignored");
		}
	}
}
