// Stand-in for the game engine's publish channel type: the calls the engine makes into a channel.
package com.xizegame.zombie;

public abstract class AbstractPublishChannel
{
	public abstract void doPlatformChangeAccount();

	public abstract void doPlatformLogin();

	public abstract void doPlatformQuit();

	public abstract String getPublishChannel();

	public abstract boolean hasLoggedIn();

	public abstract boolean isCustomerServiceEnabled();

	public abstract void logout();

	public abstract boolean needPlatformLogin();

	public abstract boolean needPlatformQuit();

	public abstract void onMainCityLevelChanged(int cityLevel);

	public abstract void onPaymentRequest();

	public abstract void onRoleLoggedInSucceeded(String serverId, String roleId, String roleName);

	public abstract void onRoleRegistered();

	public abstract void openCustomerService();

	public abstract void pay(String platformUid, String productId, String productName, String cpOrderId, float price);

	public abstract void setPaymentCallbackUrl(String cbUrl);

	public abstract void showFAQView();
}
