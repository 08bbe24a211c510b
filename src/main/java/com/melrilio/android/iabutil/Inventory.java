/*
 * Two SKU-keyed maps that IabHelper fills during an inventory query and hands to the query
 * listener.
 */
package com.melrilio.android.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of the queried products and the owned purchases,
 * each by SKU.
 */
public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase) {
		// put replaces any earlier entry for the same SKU. Both getters return null for an unknown
		// SKU.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
