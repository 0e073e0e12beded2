// Stand-in for the Play Store's in-app billing service (billing API v3): sells what a test puts on sale, answers unpaid; only payForTest makes a purchase paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The store: it sells the products a test puts on sale with sellForTest, at their price in the
 * default locale's currency; other ids get no details and cannot be bought. A buy opens the
 * store's purchase screen and stays pending until a test closes it with buyResultForTest. Paid
 * purchases are owned until consumed.
 */
public class InAppBillingService implements IInAppBillingService {
	static final InAppBillingService STORE = new InAppBillingService();

	private final Map<String, Long> mPrices = new LinkedHashMap<String, Long>(); // sku -> price in micros
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // sku -> purchase data, signature
	private String[] mPending; // sku, developer payload, package name
	private String[] mPaid;    // purchase data, signature of the pending buy once paid

	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		Currency currency = format.getCurrency();
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				Long micros = mPrices.get(sku);
				if (micros == null)
					continue;
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", type);
				o.put("price", format.format(micros / 1000000.0));
				o.put("price_amount_micros", micros);
				o.put("price_currency_code", currency.getCurrencyCode());
				o.put("title", sku + " (" + packageName + ")");
				o.put("description", sku);
				details.add(o.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!mPrices.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 4); // item unavailable
			return b;
		}
		if (mOwned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7); // item already owned
			return b;
		}
		mPending = new String[] { sku, developerPayload, packageName };
		mPaid = null;
		Intent buy = new Intent("com.android.vending.billing.PURCHASE");
		buy.setPackage("com.android.vending");
		buy.putExtra("sku", sku);
		buy.putExtra("developerPayload", developerPayload);
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", buy);
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			try {
				if (new JSONObject(e.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
					mOwned.remove(e.getKey());
					return 0;
				}
			} catch (JSONException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return 8; // item not owned
	}

	/**
	 * For tests: the user pays for the pending buy. The store signs the purchase data
	 * (SHA1withRSA) with signingKey, the private half of the app's getIabPublicKey.
	 */
	public static void payForTest(PrivateKey signingKey) throws Exception {
		synchronized (STORE) {
			if (STORE.mPending == null)
				throw new IllegalStateException("no purchase is pending");
			JSONObject o = new JSONObject();
			o.put("orderId", "GPA." + UUID.randomUUID());
			o.put("packageName", STORE.mPending[2]);
			o.put("productId", STORE.mPending[0]);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", STORE.mPending[1]);
			o.put("purchaseToken", UUID.randomUUID().toString());
			String data = o.toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(signingKey);
			s.update(data.getBytes("UTF-8"));
			STORE.mPaid = new String[] { data, Base64.encodeToString(s.sign(), Base64.NO_WRAP) };
		}
	}

	/**
	 * For tests: the store's purchase screen closes and gives the result to hand to the
	 * activity's onActivityResult: RESULT_OK with the signed purchase if paid, else
	 * RESULT_CANCELED with response code 1 (user cancelled).
	 */
	public static Instrumentation.ActivityResult buyResultForTest() {
		synchronized (STORE) {
			Intent data = new Intent();
			int resultCode = Activity.RESULT_CANCELED;
			if (STORE.mPaid != null) {
				STORE.mOwned.put(STORE.mPending[0], STORE.mPaid);
				data.putExtra("RESPONSE_CODE", 0);
				data.putExtra("INAPP_PURCHASE_DATA", STORE.mPaid[0]);
				data.putExtra("INAPP_DATA_SIGNATURE", STORE.mPaid[1]);
				resultCode = Activity.RESULT_OK;
			} else {
				data.putExtra("RESPONSE_CODE", 1);
			}
			STORE.mPending = null;
			STORE.mPaid = null;
			return new Instrumentation.ActivityResult(resultCode, data);
		}
	}

	/** For tests: the store sells sku at priceMicros (millionths of the currency unit). */
	public static void sellForTest(String sku, long priceMicros) {
		synchronized (STORE) {
			STORE.mPrices.put(sku, priceMicros);
		}
	}

	/** For tests: forgets products on sale, owned and pending purchases. */
	public static void resetForTest() {
		synchronized (STORE) {
			STORE.mPrices.clear();
			STORE.mOwned.clear();
			STORE.mPending = null;
			STORE.mPaid = null;
		}
	}
}
