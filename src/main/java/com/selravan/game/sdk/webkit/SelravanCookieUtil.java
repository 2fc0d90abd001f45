/*
 * Clears the WebView cookie store, or sets one name=value cookie for the platform's frontend
 * domain over https.
 */
package com.selravan.game.sdk.webkit;

import android.webkit.CookieManager;

import com.selravan.game.sdk.util.SelravanUtil;

/**
 * The platform's cookies in the global cookie jar.
 */
public final class SelravanCookieUtil
{
	private SelravanCookieUtil() { }

	public static void resetCookies()
	{
		// Removes every cookie, not only the platform's. No callback is passed, so the removal may
		// finish later.
		CookieManager.getInstance().removeAllCookies(null);
	}

	public static void setCookie(String name, String value)
	{
		CookieManager.getInstance().setCookie("https://" + SelravanUtil.getFrontendDomain(), name + "=" + value);
	}
}
