/*
 * Runs the native game and connects it to billing, analytics, screen settings and push
 * registration. Native code calls the static jni* methods from its own thread; billing and screen
 * work are sent as messages to the two static handlers created in onCreate, so every such call
 * requires onCreate to have run. Analytics calls go straight to the tracking libraries. Push
 * registration reads mGameUserId and does its network work on a new thread.
 */
package com.melrilio.wbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrilio.util.AWebViewLauncher;

import it.partytrack.sdk.Track;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The game's activity. The native game runs on the engine's activity and reaches Java through the
 * static jni* entries, which hand their work to the billing and main activity handlers.
 */
public class TrHeroMain extends Cocos2dxActivity {
	private static final String TAG = "TrHeroMain";

	static {
		// Loaded when the class is initialised, before any native method can be called.
		System.loadLibrary("game");
	}

	/**
	 * Set in onCreate and replaced each time it runs. The jni* entries dispatch through whichever
	 * handlers are current.
	 */
	static BillingHandler sBillingHandler = null;
	static MainActivityHandler sMainActivityHandler = null;

	/** The game user id the push registration is sent with. */
	public String mGameUserId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyLog.logDebug(TAG, "onCreate() called.");

		AWebViewLauncher.setParentActivity(this);
		sMainActivityHandler = new MainActivityHandler(this);
		sBillingHandler = new BillingHandler(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing handler gets the first claim on each result. Only results it does not take
		// reach the engine activity.
		if (!sBillingHandler.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Billing cleanup runs before the activity's own teardown.
		sBillingHandler.onDestroy();
		super.onDestroy();
	}

	public static native boolean nativeIsPub();

	public static native void nativeAppKillProcess();

	// Billing, driven by the native game

	public static void jniQueryInventory(String skuIds) {
		// Sending a message hands the work from the native caller's thread to the handler. skuIds
		// travels as one string.
		sBillingHandler.sendMessage(Message.obtain(sBillingHandler, BillingHandler.HANDLER_QUERY_INVENTORY, skuIds));
	}

	public static void jniBuyItem(String skuId, String payload) {
		sBillingHandler.sendMessage(Message.obtain(sBillingHandler, BillingHandler.HANDLER_BUY_ITEM,
				new BillingHandler.ItemInfo(skuId, payload)));
	}

	/** The game's answer to nativeVerifyPurchase for the purchase with this token. */
	public static void jniConsumeItem(String purchaseToken, int errorCode) {
		sBillingHandler.sendMessage(Message.obtain(sBillingHandler, BillingHandler.HANDLER_CONSUME_ITEM,
				new BillingHandler.ConsumeParam(purchaseToken, errorCode)));
	}

	public static void jniPendingItems() {
		sBillingHandler.sendEmptyMessage(BillingHandler.HANDLER_PENDING_ITEMS);
	}

	public static void jniUnlockBilling() {
		sBillingHandler.sendEmptyMessage(BillingHandler.HANDLER_UNLOCK);
	}

	// Purchase analytics

	public static void jniGaSendECommerce(String transactionId, String productName, String sku, String category,
			String currency, double price, long quantity) {
		EasyTracker tracker = EasyTracker.getInstance(getContext());
		// The transaction total is price times quantity, with tax and shipping at 0. For example,
		// 1.99 × 3 sends 5.97.
		tracker.send(MapBuilder.createTransaction(transactionId, "In-app Store", price * quantity, 0.0, 0.0, currency).build());
		tracker.send(MapBuilder.createItem(transactionId, productName, sku, category, price, quantity, currency).build());
	}

	public static void jniPTSendECommerce(String sku, String currency, float price, int quantity) {
		Track.payment(sku, price, currency, quantity);
	}

	// Main activity work, driven by the native game

	public static void jniSetKeepScreenOn(boolean keepScreenOn) {
		// The flag travels as arg1: 1 to keep the screen on, 0 to let it turn off.
		sMainActivityHandler.sendMessage(Message.obtain(sMainActivityHandler, MainActivityHandler.KEEP_SCREEN_ON,
				keepScreenOn ? 1 : 0, 0));
	}

	public static void jniRegisterPushAccountInfo(String gameUserId) {
		sMainActivityHandler.sendMessage(Message.obtain(sMainActivityHandler,
				MainActivityHandler.REGISTER_PUSH_ACCOUNT_INFO, gameUserId));
	}

	/**
	 * Off the main thread, gets this device's push registration id and posts it with mGameUserId
	 * to the game's push backend.
	 */
	public void sendRegistrationIdToBackend() {
		// The user id and resources are read now, on the calling thread. A later change to
		// mGameUserId does not affect this send.
		final String gameUserId = mGameUserId;
		final String senderId = getString(R.string.gcm_sender_id);
		final String backendUrl = getString(R.string.push_backend_url);
		new Thread(new Runnable() {
			public void run() {
				try {
					// register blocks until the registration id comes back, which is why all of
					// this runs on its own thread.
					String registrationId = GoogleCloudMessaging.getInstance(TrHeroMain.this).register(senderId);
					byte[] form = ("game_user_id=" + URLEncoder.encode(gameUserId, "UTF-8")
							+ "&registration_id=" + URLEncoder.encode(registrationId, "UTF-8")).getBytes("UTF-8");

					HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form);
					out.close();
					int status = connection.getResponseCode();
					// For codes of 400 and up, getInputStream throws, so the error stream is read
					// instead. Only the first line of the answer is logged.
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String answer = reader.readLine();
					reader.close();
					EasyLog.logDebug(TAG, "sendRegistrationIdToBackend() answer: " + status + " " + answer);
				} catch (IOException e) {
					EasyLog.logError(TAG, "sendRegistrationIdToBackend() failed: " + e);
				}
			}
		}).start();
	}
}
