package com.solneren.android.stores.playstore.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as the store sends them (a JSON object).
 */
public class SkuDetails {
	String mSku;
	private String mTitle;
	private String mDescription;
	private String mPrice;
	private JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
		mSku = mJson.optString("productId");
		mTitle = mJson.optString("title");
		mDescription = mJson.optString("description");
		mPrice = mJson.optString("price");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	/** The formatted price, with currency sign. */
	public String getPrice() {
		return mPrice;
	}

	/** All the store's fields, e.g. price_amount_micros. */
	public JSONObject toJSON() {
		return mJson;
	}
}
