/*
 * Bridges the game's native layer to the Selravan SDK and TapDB. Login and payment each run their
 * blocking network request on a new background thread and hand results to native code through
 * runOnGLThread, while SDK logout is posted to the UI thread. The activity passed to onCreate is
 * kept in gameActivity and is used by login, logout, payment and the payment listener, so onCreate
 * must run before any of them. The payment callback URL is stored by setPaymentCallbackUrl and
 * read when a payment thread runs. Completed payments come back through the registered listener,
 * which passes the payment id to native code.
 */
package com.x.dim2;

import android.content.Intent;
import android.util.Log;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.event.SelravanEventPayment;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.sdk.osapi.model.SelravanPayment;
import com.selravan.game.sdk.osapi.model.SelravanPaymentItem;
import com.selravan.game.sdk.osapi.payment.SelravanPaymentResponse;
import com.selravan.game.sdk.osapi.people.SelravanPeopleRequest;
import com.selravan.game.sdk.osapi.people.SelravanPeopleResponse;
import com.selravan.game.sdk.util.SelravanUtil;
import com.tapdb.sdk.TapDB;
import com.x.sg.ntk.R;
import com.xizegame.zombie.AbstractPublishChannel;
import com.xizegame.zombie.GameContext;
import com.xizegame.zombie.IPublishChannelExt;
import com.xizegame.zombie.Native;
import com.xizegame.zombie.ZombieActivity;
import com.xizegame.zombie.util.Device;
import com.xizegame.zombie.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Selravan publish channel: platform login through a profile request, payments through the Selravan
 * payment API, and TapDB statistics.
 */
public class PublishChannelSelravan extends AbstractPublishChannel implements IPublishChannelExt
{
	private final static String TAG = PublishChannelSelravan.class.getName();

	/**
	 * Written by the login thread and by logout and read by callers on other threads, hence
	 * volatile.
	 */
	private volatile boolean hasLoggedIn;

	private volatile boolean processingLogout = false;

	private ZombieActivity gameActivity;
	private Runnable delayTask;

	/**
	 * Null until setPaymentCallbackUrl is called; pay sends whatever value is held when its thread
	 * runs.
	 */
	private String callbackUrl; // payment callback url

	private void setTrackUserId(String uid)
	{
	}

	@Override
	public void doPlatformChangeAccount()
	{
		Log.e(TAG, "selravan changeAccount, illegal operation");
	}

	@Override
	public void doPlatformLogin()
	{
		Log.d(TAG, "selravan doPlatformLogin");

		// The profile request is blocking network I/O, so it runs off the calling thread.
		Thread t = new Thread(() -> {
			SelravanPeopleRequest request = SelravanApi.requestProfile();
			try
			{
				SelravanPeopleResponse peopleResponse = request.execute();
				String uid = peopleResponse.getPerson().getId();
				// Token and secret are read from the SDK's OAuth consumer only after the profile
				// request has succeeded, and they go to native code with the uid in one call.
				String token = SelravanSdk.getOAuthConsumer().getToken();
				String secret = SelravanSdk.getOAuthConsumer().getTokenSecret();
				gameActivity.runOnGLThread( () -> Native.nativeSetPlatformTokenAndUidAndSecret(token, uid, secret));
				// Set right after posting to the GL thread, so it can already be true before the
				// native call has run.
				hasLoggedIn = true;
			}
			catch (IOException e)
			{
				Log.e(TAG, "error occurred while request selravan user profile:", e);
				// retry every 3 seconds
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e1) {
					// ignore exception
				}
				// Each retry starts a fresh thread through doPlatformLogin, with no limit on
				// attempts, so login repeats until a request succeeds; an interrupt during the
				// sleep only shortens the wait.
				doPlatformLogin();
			}
		});
		t.start();

	}

	@Override
	public void doPlatformQuit()
	{
		logout();
	}

	@Override
	public String getPublishChannel()
	{
		return "in_selravan";
	}

	@Override
	public boolean hasLoggedIn()
	{
		return hasLoggedIn;
	}

	@Override
	public boolean isCustomerServiceEnabled()
	{
		return true;
	}

	@Override
	public void logout()
	{
		Log.d(TAG, "selravan account logout");

		// Cleared before the UI-thread task is posted, so hasLoggedIn reads false immediately.
		hasLoggedIn = false;

		gameActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SelravanUtil.logoutAndExit(gameActivity);
			}
		});
	}

	@Override
	public boolean needPlatformLogin()
	{
		return true;
	}

	@Override
	public boolean needPlatformQuit()
	{
		return true;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// do nothing
	}

	public void onCreate(ZombieActivity activity)
	{
		// Assigned before the payment listener is registered and TapDB is initialized, because the
		// listener callbacks and the other channel methods dereference it.
		gameActivity = activity;


		// 添加充值监听器
		SelravanEventPayment.addEventListener(new PaymentListener());

		final String runningAppVersion = Device.getAppVersion();

		// TapDB records the channel name "in_selravan" and the running app version.
		TapDB.init(gameActivity, gameActivity.getString(R.string.tapdb_app_id), getPublishChannel(), runningAppVersion);

	}

	public void onDestroy()
	{
	}

	@Override
	public void onMainCityLevelChanged(int cityLevel)
	{
		Log.d(TAG, "statistic point: onMainCityLevelChanged, level=" + String.valueOf(cityLevel));
		Native.nativeGetUID();
		Native.nativeGetServerId();
		Native.nativeGetServerName();
		Native.nativeGetNickname();
		Native.nativeGetLevel();

		// TapDB receives the city level passed in, not a value read from native code.
		TapDB.setLevel(cityLevel);
	}

	public void onNewIntent(Intent paramIntent)
	{
	}

	public void onPause()
	{
	}

	@Override
	public void onPaymentRequest()
	{
		Log.d(TAG, "statistic point: onPaymentRequest");

	}

	public void onRestart()
	{
	}

	public void onResume()
	{
		TapDB.onResume(gameActivity);
	}

	@Override
	public void onRoleLoggedInSucceeded(String serverId, String roleId, String roleName)
	{
		Native.nativeGetServerName();
		Native.nativeGetLevel();

		// The platform uid is read back from native code and becomes the TapDB user id, and the
		// role name and server id are then attached to that user.
		String userId = Native.nativeGetPlatformUid();
		setTrackUserId(userId);
		TapDB.setUser(userId);

		TapDB.setName(roleName);
		TapDB.setServer(serverId);
	}

	@Override
	public void onRoleRegistered()
	{
		Log.d(TAG, "statistic point: onRoleRegistered");

	}

	public void onStart()
	{

	}

	public void onStop()
	{
		TapDB.onStop(gameActivity);
	}

	@Override
	public void openCustomerService()
	{
		final String SELRAVAN_CNS_SERVICE_PAGE = "17562031";

		// Looks up the "web_url" property of a fixed prop id in native data; a null or empty
		// result shows a toast naming that id instead of opening a browser.
		String url = Native.nativeGetPropById(SELRAVAN_CNS_SERVICE_PAGE, "web_url");
		if (url != null && !url.isEmpty())
		{
			Utils.openURL(url);
		}
		else
		{
			gameActivity.showToast("Incorrect URL @" + SELRAVAN_CNS_SERVICE_PAGE);
		}
	}

	@Override
	public void pay(String platformUid, String productId, String productName, String cpOrderId, float price)
	{
		Log.d(TAG, "statistic point: pay");
		// A null or empty name is replaced with "Pack" before it is logged and sent.
		if (productName == null || productName.isEmpty())
		{
			productName = "Pack";
		}
		Log.d(TAG, String.format("selravan doPay, uid=%s, productId=%s, productName=%s, price=%f, gameOrder=%s",
				platformUid, productId, productName, price, cpOrderId));

		String productIcon = Native.nativeGetProductIcon(productId);

		String productMsg = "";
		// The price is cast to int here and in the payment item, which truncates toward zero, so
		// 4.99 is logged and sent as a unit price of 4.
		Log.d(TAG, String.format("request selravan payment, productName=%s, price=%d, callbackUrl=%s, extra=%s", productName, (int)price, callbackUrl, productMsg));
		// productName is reassigned above, so the lambda needs this effectively final copy.
		final String productNm = productName;
		Thread t =  new Thread(() -> {
			try
			{
				// 充值的内容对象
				SelravanPayment payment = new SelravanPayment();
				payment.setCallbackUrl(callbackUrl); // 回调通知地址
				payment.setMessage(productMsg); // 附加的消息

				SelravanPaymentItem paymentItem = new SelravanPaymentItem();
				paymentItem.setItemId(productId);   // 内购项目ID
				paymentItem.setItemName(productNm); // 内购项目名称
				paymentItem.setUnitPrice((int)price); // 内购项目单价格
				paymentItem.setImageUrl(productIcon); // 内购项目图片地址
				paymentItem.setDescription(""); // 内购项目描述
				payment.setPaymentItem(paymentItem);

				// execute() blocks on the network, which is why the whole request runs on its own
				// thread.
				SelravanPaymentResponse resp = SelravanApi.postPayment(payment).execute();
				if (resp.isSuccess()) {
					SelravanPayment responsePayment = resp.getPayment();
					// On success the payment returned in the response, not the one built here,
					// opens the transaction dialog; completion is reported later through
					// PaymentListener.onCompletePayment.
					responsePayment.openTransactionDialog(gameActivity);
				} else {
					// A failed response is only logged here, and the game is not notified.
					int error = resp.getResponseCode();
					String errorMessage = resp.getErrorMessage();
					Log.e(TAG, "Payment fails, code=" + String.valueOf(error) + ",errMsg=" + errorMessage);
				}
			}
			catch (Exception e)
			{
				// Any exception, including network I/O errors, is shown as a toast and logged.
				gameActivity.showToast("Payment error: " + e.getLocalizedMessage());
				Log.e(TAG, "selravan payment error", e);
			}
		});

		t.start();

	}

	@Override
	public void resetAuthentication()
	{
		GameContext.getGameActivity().showToast("Reset Authentication is unsupported");
	}

	@Override
	public void setPaymentCallbackUrl(String cbUrl)
	{
		// Read by each later pay call when its thread builds the payment.
		callbackUrl = cbUrl;
	}

	@Override
	public void showFAQView()
	{
		Log.d(TAG, "selravan showCustomerServiceView");

	}

	@Override
	public void showFacebookBinding()
	{

	}

	@Override
	public void showFacebookLogin()
	{


	}

	@Override
	public void showGooglePlayBinding()
	{

	}

	@Override
	public void showGooglePlayLogin()
	{

	}

	@Override
	public void trackStatsEvent37(String eventName, String userId, String distinctId)
	{
		Log.d(TAG, "statistic point: trackStatsEvent {name=" + eventName + ", key=" + userId + ", value=" + distinctId + "}");

		if (userId != null && !userId.isEmpty())
		{
			Map<String, Object> properties = new HashMap<>();
			properties.put(userId, distinctId);
		}
	}

	@Override
	public void unbindFacebook()
	{
	}

	@Override
	public void unbindGooglePlay()
	{
	}


	/**
	 * 充值事件监听类
	 *
	 */
	private class PaymentListener implements SelravanEventPayment.PaymentEventListener {

		@Override
		public void onCancelPayment(Map<String, Object> args) {
		}

		@Override
		public void onCompletePayment(Map<String, Object> args) {
			// The payment id is expected under "__RESULT"; a value that is not a String, including
			// a missing key, is logged and shown as a toast, and the payment is not finished.
			Object paymentId = args.get("__RESULT");
			if (!(paymentId instanceof String)) {
				Log.d(TAG, "onCompletePayment: paymentId variable inside args map is NOT a string object");
				gameActivity.showToast("onCompletePayment: paymentId variable inside args map is NOT a string object");
				return;
			}
			final String payId = (String) paymentId;

			// Finishing is handed to native code on the GL thread, in the same way as the login
			// result.
			gameActivity.runOnGLThread(() -> {
				Native.nativeFinishPayment(payId);
			});

		}

		@Override
		public void onCreatePayment() {
		}

		@Override
		public void onDestroyPayment() {
		}

		@Override
		public void onErrorPayment(Exception error) {
			// Uses the same toast prefix as the errors caught in pay.
			gameActivity.showToast("Payment error: " + error.getMessage());
			Log.e(TAG, "selravan payment error: ", error);
		}
	}
	
}
