/*
 * Stand-in for the Partytrack SDK, an analytics service that can't be had here. It logs the
 * payment it would report.
 */
package it.partytrack.sdk;

import android.util.Log;

public class Track {
	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		Log.i("Partytrack", "payment item=" + itemName + " price=" + itemPrice
				+ " currency=" + itemPriceCurrency + " count=" + itemNum);
	}
}
