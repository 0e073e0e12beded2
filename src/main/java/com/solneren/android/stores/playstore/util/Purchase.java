package com.solneren.android.stores.playstore.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the store's signed purchase data (a JSON object) and its signature.
 */
public class Purchase {
	String mToken;
	private String mSku;
	private String mDeveloperPayload;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** The purchase data exactly as the store signed it. */
	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/** Two objects for the same signed purchase data are the same purchase. */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Purchase) && mOriginalJson.equals(((Purchase) o).mOriginalJson);
	}

	@Override
	public int hashCode() {
		return mOriginalJson.hashCode();
	}
}
