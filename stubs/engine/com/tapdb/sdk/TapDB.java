// Stand-in for the TapDB analytics SDK (a downloaded AAR that no registry here serves): it keeps
// what the game reports.
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Unlike the TapDB SDK, which reports to its analytics service, each call here only stores values
 * or counts.
 */
public final class TapDB
{
	public static volatile String appId;
	public static volatile String channel;
	public static volatile String gameVersion;
	public static volatile String user;
	public static volatile String name;
	public static volatile String server;
	public static volatile int level;
	public static volatile int resumeCount;
	public static volatile int stopCount;

	private TapDB() { }

	public static void init(Context context, String appId, String channel, String gameVersion)
	{
		TapDB.appId = appId;
		TapDB.channel = channel;
		TapDB.gameVersion = gameVersion;
	}

	public static void setUser(String userId) { user = userId; }

	public static void setName(String name) { TapDB.name = name; }

	public static void setServer(String server) { TapDB.server = server; }

	public static void setLevel(int level) { TapDB.level = level; }

	public static void onResume(Activity activity) { resumeCount++; }

	public static void onStop(Activity activity) { stopCount++; }
}
