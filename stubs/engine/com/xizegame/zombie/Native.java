// Stand-in for the game's native library (plain Java): it keeps what the channel hands it, and
// answers the channel's questions from the game data it holds.
package com.xizegame.zombie;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Native
{
	/** Game data: prop id -> its fields. */
	public static final Map<String, Map<String, String>> props = new ConcurrentHashMap<>();
	/** Product id -> icon URL. */
	public static final Map<String, String> productIcons = new ConcurrentHashMap<>();
	public static final List<String> finishedPayments = new CopyOnWriteArrayList<>();
	public static volatile String platformToken;
	public static volatile String platformUid;
	public static volatile String platformSecret;
	public static volatile int purgeCount;
	public static volatile String uid = "";
	public static volatile String serverId = "";
	public static volatile String serverName = "";
	public static volatile String nickname = "";
	public static volatile int level;

	private Native() { }

	public static void nativeSetPlatformTokenAndUidAndSecret(String token, String uid, String secret)
	{
		platformToken = token;
		platformUid = uid;
		platformSecret = secret;
	}

	public static String nativeGetPlatformUid() { return platformUid; }

	public static String nativeGetUID() { return uid; }

	public static String nativeGetServerId() { return serverId; }

	public static String nativeGetServerName() { return serverName; }

	public static String nativeGetNickname() { return nickname; }

	public static int nativeGetLevel() { return level; }

	public static String nativeGetPropById(String id, String field)
	{
		Map<String, String> prop = props.get(id);
		return prop == null ? null : prop.get(field);
	}

	public static String nativeGetProductIcon(String productId) { return productIcons.get(productId); }

	public static void nativeFinishPayment(String paymentId) { finishedPayments.add(paymentId); }

	public static void nativePurgeCachedData() { purgeCount++; }
}
