/*
 * Stand-in for the FiveRocks analytics SDK, a service that can't be had here. It logs the purchase
 * it would report.
 */
package io.fiverocks.android;

import android.util.Log;

public class FiveRocks {
	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		Log.i("FiveRocks", "trackPurchase product=" + productId + " currency=" + currencyCode
				+ " price=" + price + " campaign=" + campaignId);
	}
}
