/*
 * Wraps the in-app billing service behind a fixed call order: construct with the app's public key,
 * call startSetup, and wait for a successful setup result before anything else. After that,
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync share one busy flag, so only one of
 * them can be running; flagStartAsync sets it and flagEndAsync clears it. A purchase flow ends
 * only in handleActivityResult, so the host activity must pass its activity results there. The
 * bound service in mService is shared by every call, and dispose unbinds it and makes the helper
 * unusable.
 */
package com.melrilio.android.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, API version 3. Only one query, purchase flow or
 * consumption runs at a time. The service calls of query and consume run on a worker thread, and
 * every listener is called on the main thread. Purchases whose signature does not verify against
 * the app's public key are refused.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// This helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Sent as the API version on every service call.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Set to true only when isBillingSupported answers OK. flagStartAsync refuses every operation
	 * while it is false.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * The single-operation lock and its name are read and written only inside the synchronized
	 * flagStartAsync and flagEndAsync.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * The worker threads post their listener calls through this handler, so those calls run on the
	 * main thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	private int mRequestCode = 0;
	/**
	 * A null value means no purchase flow is waiting. handleActivityResult uses it to claim a
	 * result once: a second result with the same request code returns false.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Both bindService and unbindService go through this one application context, so the bind
		// and the unbind always match.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds to the billing service and checks that it supports in-app items. Without a billing
	 * service on the device the listener gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		// Setting the package means only that package's billing service can resolve and be bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// In this case the listener is called synchronously on the caller's thread, before
		// startSetup returns.
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the binder is dropped. A later reconnect goes through onServiceConnected
				// again and repeats the support check.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any response other than OK leaves setup undone, including
				// IABHELPER_REMOTE_EXCEPTION. Every later operation then throws
				// IllegalStateException in flagStartAsync.
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		// Binding is asynchronous: in the normal case the listener runs later, from
		// onServiceConnected.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if startSetup got as far as creating a connection. After this, startSetup and
	 * flagStartAsync throw, and dropping the purchase listener makes handleActivityResult return
	 * false.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts the buy screen for an in-app item. A response other than OK from the service goes to
	 * the listener at once; else the result comes back through handleActivityResult().
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException if the helper is disposed, not set up or busy. On success
		// the flag stays set until handleActivityResult, so no query or consume can start while
		// the buy screen is open.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// A bundle with no RESPONSE_CODE counts as OK here; see getResponseCode.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Both are stored before launching because handleActivityResult matches the incoming
			// result on these two fields.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty Intent adds no fill-in extras, and the three zeros are the flagsMask,
			// flagsValues and extraFlags arguments.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException | RemoteException e) {
			// Releases the lock and the stored listener so a new flow can start. The listener is
			// still told of the failure directly.
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(e instanceof SendIntentException ?
					IABHELPER_SEND_INTENT_FAILED : IABHELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e), null);
		}
	}

	/**
	 * Hands the result of the purchase flow to its listener. Returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes pass through and leave the busy flag untouched. The null
		// check also stops the default code 0 from matching when no flow is waiting.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener can start a new operation at once.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// The checks run in order: cancel, missing data, service code, result code, signature,
		// JSON. For example, RESULT_OK with RESPONSE_CODE 3 gives result 3, "Problem purchasing
		// item.", and a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode != Activity.RESULT_OK) {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			} else if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase flow result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned in-app purchases and, with querySkuDetails, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The lock is taken on the caller's thread, so a second call throws at once instead of
		// racing on the worker.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
					// SKU details are asked for only after the purchase query succeeded. A failing
					// code from either step becomes the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ?
						"Inventory refresh successful." : "Error refreshing inventory.");
				// The lock is cleared on the worker before the post, so the listener can start the
				// next operation.
				flagEndAsync();
				mMainHandler.post(new Runnable() {
					public void run() {
						// On failure the listener gets null, even if inv was partly filled.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes an in-app purchase by its token; the service's response decides success.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult consumeResult;
				// Purchases built by this helper always have ITEM_TYPE_INAPP. Any other type is
				// refused without calling the service.
				if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
					consumeResult = new IabResult(IABHELPER_INVALID_CONSUMPTION,
							"Items of type '" + purchase.getItemType() + "' can't be consumed.");
				} else {
					int response;
					try {
						response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					consumeResult = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ?
							"Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				}
				final IabResult result = consumeResult;
				flagEndAsync();
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned purchases until the continuation token is empty. For example, page one
	 * returns two purchases and a token, page two returns one and none, giving three purchases and
	 * OK. One bad signature stops the whole query with IABHELPER_VERIFICATION_FAILED.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data list and the signature list are paired by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					logWarn("Purchase signature verification FAILED: " + purchaseDataList.get(i));
					return IABHELPER_VERIFICATION_FAILED;
				}
				// Inventory keys purchases by SKU, so a repeated SKU keeps the later purchase.
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * All of moreSkus go in one request. They are copied into an ArrayList because
	 * putStringArrayList takes that type.
	 */
	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Checks the purchase data's SHA1withRSA signature against the app's base64 X.509 public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// A null or empty signature fails before any key or crypto work is done.
		if (TextUtils.isEmpty(signature)) return false;
		try {
			// The public key is decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logWarn("Signature check failed: " + e);
			return false;
		}
	}

	// A bundle without RESPONSE_CODE means OK.
	private static int getResponseCode(Bundle b) {
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		// Any Number type is narrowed with intValue, so a Long 7 gives 7. A value that is not a
		// number throws ClassCastException.
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * Synchronized because the worker threads call flagEndAsync. The checks run in this order:
	 * disposed, then not set up, then busy.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		// Debug lines appear only after enableDebugLogging(true); logWarn always writes.
		if (mDebugLog) Log.d(TAG, msg);
	}

	private void logWarn(String msg) {
		Log.w(TAG, "In-app billing warning: " + msg);
	}
}
