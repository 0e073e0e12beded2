/*
 * Adapts an in-app billing helper to the PDBillingApi interface, which the main activity polls for
 * state. Product ids are lowercased and registered in mRegister. sendProductsQuery splits them
 * into batches, and sendNextBatch sends them one at a time on the UI thread, filling in SkuDetails
 * and, after the last batch, collecting owned purchases. makePurchase launches the purchase flow,
 * and successful purchases join mOutstandingPurchases. getReceipt hands those out one at a time
 * until transactionIsValidated consumes the current receipt. Setup is asynchronous, so a product
 * query asked for before it finishes is deferred through a static flag.
 */
package com.solneren.android.stores.playstore;

import android.content.Intent;

import com.solneren.android.core.PDBillingApi;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.stores.playstore.util.IabHelper;
import com.solneren.android.stores.playstore.util.IabResult;
import com.solneren.android.stores.playstore.util.Inventory;
import com.solneren.android.stores.playstore.util.Purchase;
import com.solneren.android.stores.playstore.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GShellIAB implements PDBillingApi {
	private static final String TAG = "GShellIAB";
	private IabHelper mHelper;
	private PDMainActivity mActivity;

	/**
	 * True while a single-receipt consume is in flight; getReceipt returns null during that time
	 * so no receipt is handed out twice.
	 */
	private boolean mConsuming = false;
	private boolean mInitialised = false;
	/**
	 * Keys are lowercased product ids; a value stays null until a batch query returns details for
	 * that id.
	 */
	private Map<String, SkuDetails> mRegister = new HashMap<String, SkuDetails>();
	private List<List<String>> mQueryQueue = new ArrayList<List<String>>();
	private String mTransactionError;
	/**
	 * Lowercased id of the purchase in progress; set to null once it succeeds or once outstanding
	 * purchases are consumed.
	 */
	private String mCurrentTransaction;
	private String mPendingTransactionId;
	/**
	 * Purchase whose JSON getReceipt last returned; getSignature reads it and
	 * transactionIsValidated consumes it.
	 */
	private Purchase mReceipt;
        private String mCurrencyCode;
	/**
	 * Static, so the deferral request is shared by all instances and is never reset once set.
	 */
	private static Boolean Call_sendProductsQuery_OnInitialise = false;
    /**
     * Purchases waiting for getReceipt or a consume; makePurchase inserts new ones at the front.
     */
    private List<Purchase> mOutstandingPurchases = new ArrayList<Purchase>();

	public GShellIAB(PDMainActivity activity) {
		mActivity = activity;
        String lIabPublicKey = "" + mActivity.getNativeMethods().getIabPublicKey();
       	mHelper = new IabHelper(activity, lIabPublicKey);
		initialise();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void initialise() {
		// Guarded only by mInitialised, so after a failed setup a later call starts setup again.
		if (!mInitialised) {
			mActivity.LogProgress("initialise+");
			mHelper.enableDebugLogging(PDMainActivity.DEBUG);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Setup failed; billing stays uninitialised.
					} else {
						mInitialised = true;
						// Runs the product query that sendProductsQuery deferred while setup was
						// pending.
						if(Call_sendProductsQuery_OnInitialise)
						{
							sendProductsQuery();
						}
					}
				}
			});
			// Read at once, without waiting for setup to finish.
			mCurrencyCode = mActivity.getNativeMethods().JAVA_GetCurrencyCode();
			mActivity.LogProgress("initialise-");
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void registerProductId(String productId) {
		// Lowercasing with a fixed locale matches the lookups in makePurchase and the getters;
		// registering an id again resets its details to null.
		String lProductId = productId.toLowerCase(Locale.ENGLISH);
		mRegister.put(lProductId, null);
	}

	@Override
	public void sendProductsQuery() {
		if (mHelper.testEndAsync())
			return;

		if ( !mInitialised)
		{
			// Deferred until setup has finished.
			Call_sendProductsQuery_OnInitialise = true;
			return;
		}
		if (mHelper != null)
			mHelper.flagEndAsync("sendProductsQuery");
		List<String> skuList = new ArrayList<String>();
		for (String sku : mRegister.keySet()) {
            if(sku != null && !skuList.contains(sku) )
            {
                skuList.add(sku);
            }
		}

		// Replacing the queue drops any batches left over from an earlier query.
		mQueryQueue = new ArrayList<List<String>>();

		// Query the product ids in batches of at most 18.
		List<String> lCurrent = new ArrayList<String>();
		// For example, 40 ids give batches of 18, 18 and 4.
		for (ListIterator<String> it = skuList.listIterator(); it.hasNext();) {
			lCurrent.add(it.next());
			if (lCurrent.size() >= 18) {
				mQueryQueue.add(lCurrent);
				lCurrent = new ArrayList<String>();
			}
		}
		if (lCurrent.size() > 0)
			mQueryQueue.add(lCurrent);

		// Starts the chain; each batch's callback sends the next, so only one query is in flight
		// at a time.
		sendNextBatch();
	}

	public void sendNextBatch() {
		if (mQueryQueue.size() <= 0) {
			return;
		}
		// The batch leaves the queue before its query runs, so isInventoryReady already reports
		// true while the last batch is in flight.
		List<String> lQuery = mQueryQueue.remove(0);
		mActivity.runOnUiThread(new BatchQueryRunnable(lQuery, mHelper,
				new IBatchQueryRunnableResult() {
					public void callback(Inventory inv) {
						// A failed query gives a null inventory; its ids keep null details and the
						// chain moves on to the next batch.
						if (inv == null)
							sendNextBatch();
						else {
							// Every registered id is looked up, not only this batch's, and only
							// details that were found overwrite an entry.
							for (String sku : mRegister.keySet()) {
								SkuDetails sd = inv.getSkuDetails(sku);
								if (sd != null) {
									mRegister.put(sku, sd);
								}
							}
							if (mQueryQueue.size() > 0)
								sendNextBatch();
							else{
								List<String> skuList = inv.getPurchaseKeys();
								for(String sku : skuList){
									Purchase gotPython = inv.getPurchase(sku);
									// Purchases already outstanding, as judged by indexOf, are not
									// added twice.
									if(gotPython !=null && mOutstandingPurchases.indexOf(gotPython) == -1){
										mOutstandingPurchases.add(gotPython);
									}
								}
                                consumeOutstandingPurchasesTurkey();
								if(PDMainActivity.DEBUG)
								{
									// Debug builds show a dialog naming registered ids that still
									// lack details, skipping ids that contain unused; two missing
									// ids a and b give "|a|, |b|".
									int missingCount = 0;
									String missingIds = "";
									for (String id : GShellIAB.this.mRegister.keySet()) {
										if(!id.contains("unused") && GShellIAB.this.mRegister.get(id) == null){
											if(missingCount != 0){
												missingIds += ", ";
											}
											missingIds += "|" + id + "|";
											missingCount++;
										}
									}
									if(missingCount > 0)
										mActivity.getNativeMethods().JAVA_MessageBox("Missing " + missingCount + " Skus", missingIds, "OK", null);
								}
							}
						}

					}
				}));
	}

	@Override
	public void makePurchase(String productId) {
		String id = productId.toLowerCase(Locale.ENGLISH);
		// Starts a fresh transaction: isTransactionComplete stays false until the callback clears
		// mCurrentTransaction.
		mReceipt = null;
		mTransactionError = null;
		mCurrentTransaction = id;

		mActivity.runOnUiThread(new PurchaseSkuRunnable(mCurrentTransaction,
				mHelper, new IPurchaseSkuRunnableResult() {
					public void callback(IabResult result, Purchase purchase) {
						if (result.isSuccess() && purchase != null) {
							// Inserted at the front so the next getReceipt returns this purchase
							// first.
							mOutstandingPurchases.add(0, purchase);
							mCurrentTransaction = null;
						} else {
							// A failed or cancelled flow leaves mCurrentTransaction set and
							// records the message, which isTransactionCancelled then reports.
							mTransactionError = result.getMessage();
						}
					}
				}));
	}


	@Override
	public String getProductTitle(String productId) {
		String id = productId.toLowerCase(Locale.ENGLISH);
		// Details are null until a batch query fills them; until then each getter returns the
		// string error.
		SkuDetails sku = mRegister.get(id);
		String productName = "error";

		if (sku != null) {
			productName = sku.getTitle();
			int mark = productName.indexOf("("); // strip the app name appended in parentheses
			if(mark != -1)
			{
				// The cut starts one character before the parenthesis to drop the space; for "Gems
				// (My Game)" mark goes from 5 to 4 and the title becomes "Gems".
				mark--;
				productName = productName.substring(0, mark);
			}
			return productName;
		}
		return "error";
	}

	@Override
	public String getProductDescription(String productId) {
		String id = productId.toLowerCase(Locale.ENGLISH);
		SkuDetails sku = mRegister.get(id);
		if (sku != null)
		{
			return sku.getDescription();
		}
		return "error";
	}

	@Override
	public String getProductPrice(String productId) {
		String id = productId.toLowerCase(Locale.ENGLISH);
		SkuDetails sku = mRegister.get(id);
		if (sku != null) {
			return sku.getPrice();
		}
		return "error";
	}

	@Override
	public boolean isTransactionComplete() {
		return (mCurrentTransaction == null) && (mTransactionError == null);
	}

	@Override
	public boolean isTransactionCancelled() {
		return mTransactionError != null;
	}

	@Override
	public boolean isInitialised() {
		return mInitialised;
	}

	@Override
	public boolean isServiceRunning() {
		return (mHelper != null && mHelper.getService() != null);
	}

	@Override
	public boolean isInventoryReady() {
		// Also true before any query has been sent, since the queue starts empty.
		return mQueryQueue.size() == 0;
	}

	@Override
	public void restoreTransactions() {
	}

	@Override
	public String getReceipt() {
		String receipt = null;
		if (!mConsuming) {
			// A receipt handed out earlier is dropped first, so each call advances: one call
			// returns A's JSON, the next drops A and returns B's, and an empty list gives null.
			if (mReceipt != null) {
				receipt = null;
				mReceipt = null;
			}
			if (mOutstandingPurchases.size() > 0 && mReceipt == null) {
				mReceipt = mOutstandingPurchases.remove(0);
				receipt = mReceipt.getOriginalJson();
			} else if (mReceipt != null) {
				receipt = mReceipt.getOriginalJson();
			}
		}
		return receipt;
	}

	@Override
	public String getSignature() {
		if (mReceipt != null)
			return mReceipt.getSignature();
		else
			return null;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards to the helper, which completes the purchase flow started with request code
		// 1002; false is returned regardless.
		mHelper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	@Override
	public void transactionIsValidated(String productId) {
		// Expects getReceipt to have set mReceipt; the sku match ignores case, and a mismatch does
		// nothing.
		if (mReceipt.getSku().equalsIgnoreCase(productId)) {
			mConsuming = true;
			mHelper.consumeAsync(mReceipt,new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase recipt, IabResult status) {
					mReceipt = null;
					mConsuming = false;
					if (status.isSuccess()) {
						// Only a successful consume is passed on to purchase tracking.
						thirdParty(recipt);
					}
				}
			});
			// Cleared here as well as in the callback, so getSignature returns null while the
			// consume runs.
			mReceipt = null;
		}
	}

	/**
	 * onDestroy is empty, so this is the place shown that disposes the helper; mHelper is null
	 * afterwards.
	 */
	public void ensureDestroyed() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public boolean hasPendingTestTransaction() {
		return mPendingTransactionId != null;
	}

	public void validatePendingTestTransaction() {
		if (mPendingTransactionId != null) {
			// Cleared before validating so the pending id is handled only once.
			String id = mPendingTransactionId;
			mPendingTransactionId = null;
			transactionIsValidated(id);
		}
	}

	public IabHelper helper() {
		return mHelper;
	}

	private interface IBatchQueryRunnableResult {
		public void callback(Inventory inv);
	}

	private class BatchQueryRunnable implements Runnable {

		private List<String> mBatch;
		private IBatchQueryRunnableResult cbi;
		private IabHelper mHelper;

		public BatchQueryRunnable(List<String> batch, IabHelper helper,
								  IBatchQueryRunnableResult cbi) {
			mBatch = batch;
			this.cbi = cbi;
			mHelper = helper;
		}

		public void run() {
			// If this call throws, the callback never runs, so later batches stay in mQueryQueue
			// and isInventoryReady remains false.
			try {
				mHelper.queryInventoryAsync(true, mBatch,
						new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result,
																 Inventory inv) {
								// The result status is not checked; only the inventory, which may
								// be null, is passed on.
								cbi.callback(inv);
							}
						});
			} catch (Exception ex) {
				// Query failures are ignored.
			}
		}
	}

	private interface IPurchaseSkuRunnableResult {
		public void callback(IabResult result, Purchase purchase);
	}

	private class PurchaseSkuRunnable implements Runnable {

		private IPurchaseSkuRunnableResult cbi;
		private IabHelper mHelper;
		private String mId;

		public PurchaseSkuRunnable(String id, IabHelper helper,
								   IPurchaseSkuRunnableResult cbi) {
			mId = id;
			mHelper = helper;
			this.cbi = cbi;
		}

		public void run() {
			// The upper-cased id is passed as the developer payload.
			String logid = mId.toUpperCase(Locale.US );
			// Not 1001: the Play Games manager takes a cancelled 1001 for a cancelled login.
			mHelper.launchPurchaseFlow(mActivity, mId, 1002,
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result,
														  Purchase purchase) {
							cbi.callback(result, purchase);
						}
					}, logid);
		}
	}

    /**
     * Reports a consumed purchase with its price; a null purchase throws an Error that the catch
     * below swallows, so nothing is reported.
     */
    private void thirdParty(Purchase purchase)
    {
    	try
    	{
    		if(purchase == null){
    			throw new Error("The purchase info is null!");
    		}
    		String sku = purchase.getSku();
    		SkuDetails productDetails = mRegister.get(sku);
    		if (productDetails != null) {
				getNumericPriceDouble(productDetails);
				Float priceInVendorCurrency = getNumericPriceFloat(productDetails);
				// The reported value is the float price, along with the player id from the
				// activity's identity and the event name purchase.
				mActivity.getNanigans().trackPurchase(mActivity.getIdentity().pId(), "purchase", purchase.getSku(), priceInVendorCurrency);
			}
        }
    	catch(Error err)
    	{
    		// Tracking errors are ignored.
    	}
    }


	/**
	 * Turns price_amount_micros into units by inserting a decimal point into the text; returns
	 * -1.0 when there are no details.
	 */
	private Double getNumericPriceDouble(SkuDetails productDetails){
		JSONObject jo = null;
		if(productDetails != null)
			jo = productDetails.toJSON();
		String price = null;
		if(jo != null){
			price = jo.optString("price_amount_micros");
		}
		Double numericPrice = -1.0;
		if(price != null){
			// Convert micros to units by inserting the decimal point six digits from the end.
			StringBuilder builder = new StringBuilder(price);
			// For "1990000" the point goes in at index 1, giving "1.990000", which parses to 1.99.
			builder.insert(price.length() - 6, ".");
			String modifiedPrice = builder.toString();
			numericPrice = Double.parseDouble(modifiedPrice);
		}
		return numericPrice;
	}
	/**
	 * Same conversion as getNumericPriceDouble, but it returns a Float, or -1 when there are no
	 * details.
	 */
	private Float getNumericPriceFloat(SkuDetails productDetails){
		JSONObject jo = null;
		if(productDetails != null)
			jo = productDetails.toJSON();
		String price = null;
		if(jo != null){
			price = jo.optString("price_amount_micros");
		}
		if(price != null){
			StringBuilder builder = new StringBuilder(price);
			builder.insert(price.length() - 6, ".");
			String modifiedPrice = builder.toString();
			return Float.parseFloat(modifiedPrice);
		}
		return -1f;
	}

    public void consumeOutstandingPurchases()
    {
    	if(mInitialised)
    	{
    		// The live list is passed, not a copy.
    		List<Purchase> purchases = mOutstandingPurchases;

    		mActivity.runOnUiThread(new ConsumePurchasesRunnable(purchases, mHelper , new IConsumePurchasesRunnableResult() {
				public void callback(List<Purchase> purchases, List<IabResult> results){
					for(Purchase p : purchases){
						// One log entry for each consumed purchase, without its details.
						mActivity.getNativeMethods().JAVA_RecordLog("googleTurkeyPaymentConsumed " , 1, "", 0);
					}
					// Removing the list from itself empties it; resetting both fields makes
					// isTransactionComplete report true.
					mOutstandingPurchases.removeAll(mOutstandingPurchases);
					mCurrentTransaction = null;
					mTransactionError = null;
				}
				}));
    	}
    }
        
    /** Consumes the outstanding purchases whose developer payload contains a dotted capital I and records them in the log. */
    public void consumeOutstandingPurchasesTurkey(){
    	if(mInitialised)
    	{
	        List<Purchase> purchases = new ArrayList<Purchase>();
	        for(Purchase p : mOutstandingPurchases)
	        {
	        	if(p.getDeveloperPayload() != null && p.getDeveloperPayload().indexOf("\u0130") != -1)
	        		purchases.add(p);
	        }
			int len = purchases.size();
	        // Nothing is sent when no purchase matches.
	        if(len > 0)
	        {
	        	mActivity.runOnUiThread(new ConsumePurchasesRunnable(purchases, mHelper , new IConsumePurchasesRunnableResult() {
					public void callback(List<Purchase> purchases, List<IabResult> results)
					{
						for(Purchase p : purchases){
							String cog = mActivity.getNativeMethods().JAVA_GetValue("StoredCog");
							String token = p.getOriginalJson();
							String signature = p.getSignature();
							String countryCode = mActivity.getNativeMethods().JAVA_GetCountryCode();
							String currencyCode = mActivity.getNativeMethods().JAVA_GetCurrencyCode();
							String idfa = mActivity.getNativeMethods().JAVA_GetDeviceIdFa();
							String idfv = mActivity.getNativeMethods().JAVA_GetDeviceIdFv();
							String androidID = mActivity.getNativeMethods().JAVA_GetDeviceAndroidId();
							
							// One JSON text per purchase, built by concatenation, carrying the
							// stored user id, currency and country codes, device ids, signature
							// and the purchase's original JSON.
							String logid = "{\"userId\":\""+cog+"\",\"CurrencyCode\":\""+currencyCode+"\",\"countryCode\":\""+countryCode+"\",\""
							+ "idfa\":\"" + idfa + "\",\"idfv\":\"" + idfv + "\",\"androidID\":\"" + androidID
							+"\",\"signature\":\""+signature +"\",\"Token\":\""+ token +"\",\"Platform\":\"Google\"}";
	
							mActivity.getNativeMethods().JAVA_RecordLog("googleTurkeyPaymentConsumed: " + logid, 0, "", 0);
						}
						// Clears every outstanding purchase, including ones the payload filter did
						// not select, and resets the transaction state.
						mOutstandingPurchases.clear();
						mCurrentTransaction = null;
						mTransactionError = null;
					}
				}));
	        }
    	}
    }
        
   private interface IConsumePurchasesRunnableResult {
		public void callback(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Runs the helper's multi-item consume and hands its purchases and per-item results to the
	 * callback; neither callback shown reads the results.
	 */
	private class ConsumePurchasesRunnable implements Runnable {
		private List<Purchase> mPurchases;
		 private IConsumePurchasesRunnableResult cbi;
		 private IabHelper mHelper;

		public ConsumePurchasesRunnable(List<Purchase> purchases, IabHelper helper, IConsumePurchasesRunnableResult cbi)
		{
			mPurchases = purchases;
			this.cbi = cbi;
			mHelper = helper;
		}
		
		public void run() 
		{
			mHelper.consumeAsync(mPurchases, new IabHelper.OnConsumeMultiFinishedListener(){
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results){
				cbi.callback(purchases, results);
			}
			});
		}		
	}
}
