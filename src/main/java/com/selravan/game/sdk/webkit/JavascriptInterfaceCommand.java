package com.selravan.game.sdk.webkit;

import java.util.Map;

/**
 * A command that an SDK web page calls on the "selravan" bridge.
 */
public interface JavascriptInterfaceCommand
{
	void execute(String method, Map<String, Object> params);
}
