// Stand-in for the game engine's device helper.
package com.xizegame.zombie.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.xizegame.zombie.GameContext;

public final class Device
{
	private Device() { }

	/** The installed version name of the game. */
	public static String getAppVersion()
	{
		Context context = GameContext.getGameActivity();
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
