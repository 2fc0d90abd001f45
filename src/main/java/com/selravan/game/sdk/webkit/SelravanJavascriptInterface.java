/*
 * Dispatches calls from web pages to registered JavascriptInterfaceCommand objects by name and
 * passes the JSON params as a map.
 */
package com.selravan.game.sdk.webkit;

import android.webkit.JavascriptInterface;

import com.google.gson.reflect.TypeToken;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "selravan" bridge: a page calls selravan.call(commandName, parametersJson).
 */
public final class SelravanJavascriptInterface
{
	/**
	 * Concurrent because WebView calls the bridge on its own background thread while app code may
	 * register commands.
	 */
	private final Map<String, JavascriptInterfaceCommand> _commandMap = new ConcurrentHashMap<>();

	public Map<String, JavascriptInterfaceCommand> getCommandMap()
	{
		return _commandMap;
	}

	@JavascriptInterface
	public void call(String method, String paramsJson)
	{
		JavascriptInterfaceCommand command = _commandMap.get(method);
		if (command == null)
		{
			Log.e("unknown bridge command: " + method);
			return;
		}
		// Absent params and the JSON literal null both reach the command as an empty map;
		// malformed JSON throws from Gson before any command runs.
		Map<String, Object> params = paramsJson == null ? null
				: SelravanSdk.GsonHelper.<Map<String, Object>>fromJson(paramsJson, new TypeToken<HashMap<String, Object>>() {}.getType());
		command.execute(method, params != null ? params : new HashMap<>());
	}
}
