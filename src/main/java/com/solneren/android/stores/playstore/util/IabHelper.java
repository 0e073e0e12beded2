/*
 * Binds the store's billing service in startSetup and keeps it only when isBillingSupported
 * answers with the success code; every other call goes through that bound service. Each public
 * operation first claims mAsyncOperation through flagStartAsync, which refuses when no service is
 * held or another operation's name is still set. Query and consume release the claim before
 * calling their listener. launchPurchaseFlow keeps the claim and the listener until
 * handleActivityResult sees its request code. Store data is only reported as an owned or bought
 * purchase after verifyPurchase checks its signature, and dispose drops the binding together with
 * any pending purchase.
 */
package com.solneren.android.stores.playstore.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API v3) through the Play Store's billing service: setup, product and
 * purchase queries, the purchase flow and consumption. Results come back through listeners.
 * Purchases are only accepted when their signature checks against the app's public key.
 * One operation runs at a time; the purchase flow stays open until handleActivityResult.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The service's success code; setup, the buy intent and consumption compare raw responses
	 * against it.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes below are produced by this helper itself, not read from the service.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_BUSY = -1009;
	private static final int IABHELPER_NOT_SET_UP = -1010;

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private OnIabSetupFinishedListener mSetupListener;
	/**
	 * Name of the claimed operation, or null when idle; only flagStartAsync sets it, and
	 * flagEndAsync or dispose clears it.
	 */
	private String mAsyncOperation;
	/**
	 * Request code of the last purchase flow launched; it is 0 before any, but
	 * handleActivityResult also needs mPurchaseListener set to accept a result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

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

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * @param base64PublicKey the app's licence key (X.509, base64) that purchase signatures are checked against
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service and checks that it supports in-app products. While a
	 * bind is under way a second call only replaces the listener.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupListener = listener;
		// A bind was already requested, so no second bind is made; the new listener is only called
		// by a setupFinished still to come.
		if (mServiceConn != null)
			return;
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService s = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = s.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// On failure dispose unbinds and clears mServiceConn, so a later startSetup binds
				// afresh instead of returning early.
				if (result.isSuccess())
					mService = s;
				else
					dispose();
				// Runs after mService is set, so the listener can start a query at once.
				setupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returned false, so no connection callback will come; the connection is
		// dropped here to let a later startSetup try again.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			setupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private void setupFinished(IabResult result) {
		logDebug("Setup finished: " + result.getMessage());
		// Cleared before the call, so one result reaches a listener once, and a startSetup from
		// inside the listener installs a fresh one.
		OnIabSetupFinishedListener listener = mSetupListener;
		mSetupListener = null;
		if (listener != null)
			listener.onIabSetupFinished(result);
	}

	/** The bound billing service, or null while billing is not set up. */
	public IInAppBillingService getService() {
		return mService;
	}

	/** Unbinds the billing service. */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With the listener gone, a later handleActivityResult returns false instead of finishing
		// the flow.
		mPurchaseListener = null;
		mAsyncOperation = null;
	}

	/** True while an operation (e.g. a purchase flow) is still running. */
	public boolean testEndAsync() {
		return mAsyncOperation != null;
	}

	/** Ends the running operation; operation names the caller, for the log. */
	public void flagEndAsync(String operation) {
		logDebug("Ending async operation " + mAsyncOperation + " (" + operation + ")");
		mAsyncOperation = null;
	}

	/** Starts an operation, or gives the reason it cannot start (null when it started). */
	private IabResult flagStartAsync(String operation) {
		// Checked before the busy test, so a helper without a service reports -1010 even while an
		// operation name is set.
		if (mService == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up; can't " + operation + ".");
		if (mAsyncOperation != null)
			return new IabResult(IABHELPER_BUSY, "Can't " + operation + " while " + mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		return null;
	}

	/**
	 * Queries the owned purchases and, if querySkuDetails, the details of moreSkus and of the
	 * owned products. Purchases whose signature does not check are left out.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		IabResult result = flagStartAsync("queryInventory");
		Inventory inv = null;
		if (result == null) {
			try {
				inv = new Inventory();
				String pkg = mContext.getPackageName();
				// The null continuation token asks for the first page of purchases; no further
				// page is requested.
				Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
				result = new IabResult(owned.getInt("RESPONSE_CODE"), "Error querying owned items.");
				if (result.isSuccess()) {
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists pair up by index; a missing list throws
					// NullPointerException, which the catch below turns into a bad-response
					// result.
					for (int i = 0; i < data.size(); i++) {
						if (verifyPurchase(data.get(i), signatures.get(i)))
							inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						else
							logDebug("Purchase signature verification failed, left out: " + data.get(i));
					}
				}
				if (result.isSuccess() && querySkuDetails) {
					// Owned SKUs come first and moreSkus are added without duplicates: owning A
					// with moreSkus [A, B] queries [A, B].
					ArrayList<String> skus = new ArrayList<String>(inv.getPurchaseKeys());
					if (moreSkus != null)
						for (String sku : moreSkus)
							if (!skus.contains(sku))
								skus.add(sku);
					// With no SKUs at all the details call is skipped and the purchase query's
					// result stands.
					if (skus.size() > 0) {
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", skus);
						Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
						result = new IabResult(details.getInt("RESPONSE_CODE"), "Error querying product details.");
						if (result.isSuccess())
							for (String json : details.getStringArrayList("DETAILS_LIST"))
								inv.addSkuDetails(new SkuDetails(json));
					}
				}
				// On any failure the partly filled inventory is discarded, so the listener gets
				// null with the error.
				if (result.isSuccess())
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				else
					inv = null;
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				inv = null;
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while refreshing inventory: " + e);
				inv = null;
			}
			// Released before the listener runs, so the listener can start the next operation;
			// when flagStartAsync refused, the listener still runs, with its result and a null
			// inventory.
			flagEndAsync("queryInventory");
		}
		listener.onQueryInventoryFinished(result, inv);
	}

	/**
	 * Asks the store for the buy screen of sku and starts it for result under requestCode; the
	 * flow ends in handleActivityResult. extraData is the developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result = flagStartAsync("launchPurchaseFlow");
		if (result == null) {
			try {
				// extraData goes to the store as the developer payload of the purchase.
				Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = buy.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// Returns with the operation still claimed and the listener not yet called;
					// handleActivityResult finishes both.
					act.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), requestCode);
					return;
				}
				// A refused buy intent ends the operation here, and the listener gets the store's
				// code with a null purchase.
				result = new IabResult(response, "Unable to buy item " + sku + ".");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
			}
			flagEndAsync("launchPurchaseFlow");
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes the purchase flow with the store screen's result. Returns false when the result
	 * is not for the open purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code returns false and leaves the flow open: with a flow
		// launched under 10001, a result for 5 changes nothing.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The claim ends before the result is classified, so every matched result, failures
		// included, frees the helper.
		flagEndAsync("handleActivityResult");

		IabResult result;
		Purchase purchase = null;
		// Missing data or a missing RESPONSE_CODE extra counts as success, leaving resultCode and
		// the purchase data to decide.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancel is tested first, then other result codes, then the store's response: RESULT_OK
		// with RESPONSE_CODE 1 yields a result with code 1.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = (data == null) ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				if (purchaseData == null || signature == null) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
				} else {
					// Built before verification so the failure message can name the SKU; the
					// listener receives it even when the signature fails.
					purchase = new Purchase(purchaseData, signature);
					if (verifyPurchase(purchaseData, signature))
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					else
						result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + ".");
				}
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result.getMessage());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result = flagStartAsync("consume");
		if (result == null) {
			result = consume(purchase);
			flagEndAsync("consume");
		}
		listener.onConsumeFinished(purchase, result);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		IabResult busy = flagStartAsync("consume");
		// While busy every purchase gets the same busy result without a service call, and results
		// stay index-aligned with purchases.
		for (Purchase p : purchases)
			results.add(busy != null ? busy : consume(p));
		if (busy == null)
			flagEndAsync("consume");
		listener.onConsumeMultiFinished(purchases, results);
	}

	private IabResult consume(Purchase purchase) {
		// Without a token the service is not called.
		if (TextUtils.isEmpty(purchase.mToken))
			return new IabResult(IABHELPER_MISSING_TOKEN, "No token for sku " + purchase.getSku() + ".");
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
			// The service's response code is passed through unchanged, success or not.
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ") + purchase.getSku() + ".");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() + ".");
		}
	}

	/** Checks the store's signature (SHA1withRSA, base64) of signedData against the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// With an empty key every purchase fails verification.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded again on each call; nothing is cached.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact purchase string as the store sent it, encoded as
			// UTF-8.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
