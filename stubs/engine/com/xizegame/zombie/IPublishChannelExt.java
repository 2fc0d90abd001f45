// Stand-in for the game engine's extended publish channel calls.
package com.xizegame.zombie;

public interface IPublishChannelExt
{
	void resetAuthentication();

	void showFacebookBinding();

	void showFacebookLogin();

	void showGooglePlayBinding();

	void showGooglePlayLogin();

	void trackStatsEvent37(String eventName, String userId, String distinctId);

	void unbindFacebook();

	void unbindGooglePlay();
}
