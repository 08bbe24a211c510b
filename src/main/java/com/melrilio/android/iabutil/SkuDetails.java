/*
 * Holds one product's listing, parsed from the JSON the billing service returns, with every field
 * kept as text.
 */
package com.melrilio.android.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product, read from the details JSON the billing service returns. The price
 * in micros stays a String, as the service sends it.
 */
public class SkuDetails {
	private String mSku;
	private String mType;
	private String mPrice;
	private String mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mTitle;
	private String mDescription;
	private String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// Malformed JSON throws JSONException, and every missing field becomes "".
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		// optString turns a numeric JSON value into its text form, so the amount is never parsed
		// into a number here.
		mPriceAmountMicros = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getType() { return mType; }
	public String getPrice() { return mPrice; }
	public String getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
