// Stand-in for the game engine's context: the registered publish channel and the engine's activity.
package com.xizegame.zombie;

public final class GameContext
{
	private static AbstractPublishChannel gamePublisher;
	private static IPublishChannelExt gamePublisherExt;
	private static ZombieActivity gameActivity;
	static volatile boolean nativeLibraryReady;

	private GameContext() { }

	public static void setGamePublisher(AbstractPublishChannel publisher) { gamePublisher = publisher; }

	public static AbstractPublishChannel getGamePublisher() { return gamePublisher; }

	public static void setGamePublisherExt(IPublishChannelExt publisherExt) { gamePublisherExt = publisherExt; }

	public static IPublishChannelExt getGamePublisherExt() { return gamePublisherExt; }

	static void setGameActivity(ZombieActivity activity) { gameActivity = activity; }

	public static ZombieActivity getGameActivity() { return gameActivity; }

	/** False until the engine's activity has loaded the native library. */
	public static boolean isNativeLibraryReady() { return nativeLibraryReady; }
}
