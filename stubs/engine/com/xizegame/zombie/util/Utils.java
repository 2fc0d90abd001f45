// Stand-in for the game engine's utilities.
package com.xizegame.zombie.util;

import android.content.Intent;
import android.net.Uri;

import com.xizegame.zombie.GameContext;

public final class Utils
{
	private Utils() { }

	/** Opens the URL in a browser. */
	public static void openURL(String url)
	{
		GameContext.getGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
