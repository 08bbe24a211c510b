/*
 * Stand-in for Google Play's in-app billing service (API version 3), a billing host that can't be
 * had here. Whoever runs it fills its product list and registers it for the billing bind intent.
 * Its purchase screen answers unpaid (user cancelled); only a test's own call to setPaid(true)
 * makes it answer paid, and then the purchase data carries a signature that it cannot make valid
 * for the app's key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** Product list: SKU to its details JSON. */
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	/** Owned purchases: token to { SKU, purchase JSON, signature }. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private boolean mPaid = false;
	private String mPendingSku = null;
	private String mPendingPayload = null;

	public InAppBillingStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String price, long priceAmountMicros,
			String currencyCode) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("title", title).put("description", title).toString());
	}

	/** Called by a test only: the purchase screen then answers paid. */
	public synchronized void setPaid(boolean paid) {
		mPaid = paid;
	}

	/** The purchase screen's answer to the last buy intent, as the activity receives it. */
	public synchronized Instrumentation.ActivityResult purchaseScreenResult() throws JSONException {
		Intent data = new Intent();
		if (!mPaid || mPendingSku == null) {
			data.putExtra("RESPONSE_CODE", USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
				.put("packageName", mContext.getPackageName()).put("productId", mPendingSku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", mPendingPayload).put("purchaseToken", token).toString();
		byte[] signature = new byte[256];
		new SecureRandom().nextBytes(signature);
		String signatureBase64 = Base64.encodeToString(signature, Base64.NO_WRAP);
		mOwned.put(token, new String[] { mPendingSku, json, signatureBase64 });
		mPendingSku = null;
		data.putExtra("RESPONSE_CODE", OK);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signatureBase64);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Type "subs" gets BILLING_UNAVAILABLE here, where Play's version 3 service can also
		// support subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) {
				return response(ITEM_ALREADY_OWNED);
			}
		}
		if (!mProducts.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Ignores type and continuationToken and returns every owned purchase in one answer with no
	 * INAPP_CONTINUATION_TOKEN, while Play pages long lists.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
