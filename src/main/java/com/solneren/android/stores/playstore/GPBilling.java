/*
 * Connects the app's PDBillingApi to the Play Billing Library's BillingClient: it opens the
 * billing service connection, loads product details for registered ids, launches purchase flows
 * and consumes purchases once the caller reports them validated. Purchases from the purchase
 * listener and from queryPurchases both go through onPurchasesUpdated, which sorts each purchased
 * item by its first product id into a "gpp_" queue, a "promo_" queue or the general outstanding
 * queue, skipping purchase tokens it already holds. Callers poll: getReceipt moves the next
 * outstanding purchase into mReceipt and transactionIsValidated consumes it, while each prefixed
 * queue hands an item to a validating list and consumes it when the matching validated method is
 * called. Requests made while the service is not connected run from startServiceConnection after
 * setup succeeds, and a product query asked for before connection is replayed through a static
 * flag.
 */
package com.solneren.android.stores.playstore;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.solneren.android.core.PDBillingApi;
import com.solneren.android.core.PDMainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class GPBilling implements PDBillingApi, PurchasesUpdatedListener, ConsumeResponseListener, PurchasesResponseListener {
	private final String TAG = "#GPBilling";
	/**
	 * Used as the OK case label when switching on the product details response code.
	 */
	public static final int RESPONSE_OK = 0;

	private PDMainActivity mActivity;

	/**
	 * These two flags are both false until the first setup result arrives, so onResume can tell
	 * "not connected yet" apart from "connection lost".
	 */
	private boolean mIsServiceConnected = false;
	private boolean mIsServiceDisconnected = false;

	/**
	 * Set only by a successful product details response and never cleared afterwards; getReceipt
	 * hands out nothing until it is true.
	 */
	private boolean mInventoryReady = false;
	/**
	 * Registered ids, lower-cased and without duplicates; every id here is sent in each product
	 * query.
	 */
	private List<String> mSkuList = new ArrayList<>();
	/**
	 * Each successful product query empties this list and refills it in place; findSku and the
	 * price and title getters read from it.
	 */
	private volatile List<ProductDetails> mSkuDetailsList = new ArrayList<>();

	/**
	 * Both retry paths in startServiceConnection run only when this is true; it starts false.
	 */
	private boolean retryConnections = false;

	/**
	 * General purchases waiting for getReceipt, handed out oldest first.
	 */
	private List<Purchase> mOutstandingPurchases = new ArrayList<Purchase>();
	/**
	 * Purchases whose first product id starts with "gpp_" that the caller has not fetched yet;
	 * after a fetch they move to the validating list below until validatedGooglePlayPointsPurchase
	 * consumes them.
	 */
	private List<Purchase> mGooglePlayPointPurchases = new ArrayList<Purchase>();
	private List<Purchase> mGooglePlayPointValidating = new ArrayList<Purchase>();
	/**
	 * Same queue and validating pair as above, for first product ids starting with "promo_".
	 */
	private List<Purchase> mPromoCodesPurchases = new ArrayList<Purchase>();
	private List<Purchase> mPromoCodesValidating = new ArrayList<Purchase>();

	/**
	 * The purchase most recently handed out by getReceipt; it stays set until it is validated or
	 * its consume finishes.
	 */
	private Purchase mReceipt = null;
	private String mUserId = "";
	/**
	 * Lower-cased product id of the purchase flow in progress, or null when none is open.
	 */
	private String mCurrentTransaction = null;
	private String mTransactionError;

	private boolean mConsuming = false;
	private BillingClient mBillingClient;

	/**
	 * Limits how many missing-sku reports getMicroPriceFromReceipt records: each report takes one,
	 * so only the first 3 failures are logged.
	 */
	private int maxRecordLogs = 3;

	/**
	 * Diagnostic counters, read only when building the missing-sku log message.
	 */
	private int DebugLogging_NumConnections = 0;
	private int DebugLogging_NumOnDisconnects = 0;
	private int DebugLogging_NumQueryProducts = 0;
	private int DebugLogging_SERVICE_UNAVAILABLE = 0;
	private int DebugLogging_lastFound = 0;
	private int DebugLogging_lastMissing = 0;
	private int DebugLogging_lastSize = 0;
	private int DebugLogging_lastSkuSize = 0;
	private int arabicPriceReportedCount = 0;

	/**
	 * reconnectTime is in seconds and doubles before each scheduled retry, so from 1 the waits are
	 * 2, 4, 8 seconds.
	 */
	private int reconnectTries;
	private int reconnectTime;
	private int mBillingClientResponseCode;

	@Override
	public void restoreTransactions() {
	}

	/**
	 * Static, so it is shared by all instances; it is set when a product query is requested before
	 * the service is connected, and onBillingSetupFinished replays the query while it is true.
	 */
	private static Boolean mCall_sendProductsQuery_OnInitialise = false;

	/**
	 * Carries the sku into the runnable that makePurchase builds, which overrides run.
	 */
	public class PurchaseRunnable implements Runnable {
		public String sku;

		@Override
		public void run() {

		}
	}

	public interface ServiceConnectedListener {
		void onServiceConnected(int resultCode);
	}

	/**
	 * This must be called before any other billing call, because initialise builds the client from
	 * the activity.
	 */
	@Override
	public void setActivity(PDMainActivity activity) {
		mActivity = activity;
		initialise();
	}

	@Override
	public void onResume() {
		// When connected, purchases made while the app was paused are picked up by querying again.
		if (mIsServiceConnected) {
			queryPurchases();
		} else {
			// After a lost connection, the old client is ended and a new one is built with a reset
			// backoff.
			if (mIsServiceDisconnected) {
				mBillingClient.endConnection();
				initialise();
			} else {
				// Neither flag is set while the first setup is still pending, so only the backoff
				// is reset.
				reconnectTime = 1;
			}
		}
	}

	/**
	 * Each call schedules one new connection attempt on the main looper after the doubled delay;
	 * tries are counted but not limited here.
	 */
	private void reconnectServiceConnection(final Runnable executeOnSuccess)
	{
		// the delay doubles with every attempt
		reconnectTime = reconnectTime * 2;
		reconnectTries++;

		Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startServiceConnection(executeOnSuccess);
			}
		}, reconnectTime * 1000);
	}

	/**
	 * Builds a fresh client on every call and resets the backoff. Pending purchases are enabled
	 * for one-time products, so PENDING purchases can reach onPurchasesUpdated; they are queued
	 * only once they become PURCHASED. When the first setup succeeds, owned purchases are queried.
	 */
	@Override
	public void initialise() {

		reconnectTime = 1;
		reconnectTries = 0;

		mBillingClient = BillingClient.newBuilder(mActivity)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build())
				.enableAutoServiceReconnection()
				.build();

		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				queryPurchases();

				if (PDMainActivity.DEBUG) {
					logOutstandingPurchases();
				}
			}
		});
	}

	public void logOutstandingPurchases() {

	}

	@Override
	public boolean isInitialised() {
		return mIsServiceConnected;
	}

	/**
	 * The connection is ended only if setup succeeded.
	 */
	@Override
	public void onDestroy() {
		if (mIsServiceConnected) {
			mBillingClient.endConnection();
		}
	}

	/**
	 * Lower-casing with a fixed locale keeps ids stable on any device language, for example
	 * "Gems_100" becomes "gems_100", which is also how findSku and makePurchase normalise their
	 * input.
	 */
	@Override
	public void registerProductId(String sku) {
		String lsku = sku.toLowerCase(Locale.ENGLISH);
		if (!mSkuList.contains(lsku)) {
			mSkuList.add(lsku);
		}
	}

	@Override
	public void sendProductsQuery() {

		// After a lost connection this reconnects and queries purchases on success; the flag makes
		// the setup callback call this method again to send the product query.
		if (mIsServiceDisconnected) {

			startServiceConnection(new Runnable() {
				@Override
				public void run() {
					queryPurchases();
				}
			});
			mCall_sendProductsQuery_OnInitialise = true;
			return;
		}

		// the query is sent again once the service has connected
		if (!mIsServiceConnected) {
			mCall_sendProductsQuery_OnInitialise = true;
			return;
		}

		// Cleared here so that later setups, such as the reconnect after a lost connection, do not
		// resend the query.
		mCall_sendProductsQuery_OnInitialise = false;

		// Connected but not ready drops the request without setting the flag, so nothing replays
		// it.
		if (!mBillingClient.isReady()) {
			return;
		}

		executeServiceRequest(new Runnable() {
			@Override
			public void run() {

				// Every registered id is requested as a one-time in-app product.
				List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

				for (String productId : mSkuList)
				{
					productList.add(QueryProductDetailsParams.Product.newBuilder()
							.setProductId(productId)
							.setProductType(BillingClient.ProductType.INAPP)
							.build());
				}

				QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
						.setProductList(productList).build();

				mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
						new ProductDetailsResponseListener() {
							@Override
							public void onProductDetailsResponse(@NonNull BillingResult billingResult,
																 @NonNull QueryProductDetailsResult productDetailsResult) {

								DebugLogging_NumQueryProducts++;

								int responseCode = billingResult.getResponseCode();
								List<ProductDetails> queryProductDetailsList = productDetailsResult.getProductDetailsList();

								switch (responseCode) {
									case RESPONSE_OK: {

										int found = 0;
										int missingCount = 0;

										// Counts registered ids with and without returned details,
										// for diagnostics only; for example 3 registered and 2
										// returned gives found 2 and missing 1.
										for (String sku : mSkuList) {
											boolean foundSKU = false;

											for (ProductDetails productDetails : queryProductDetailsList) {

												boolean skuMatch = sku.equals(productDetails.getProductId());

												if (skuMatch) {
													found++;
													foundSKU = true;

													String productPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
													String productTitle = productDetails.getDescription();
													break;
												}
											}

											if (!foundSKU) {
												missingCount++;
											}
										}

										int queryListSize = queryProductDetailsList.size();

										DebugLogging_lastFound = found;
										DebugLogging_lastMissing = missingCount;
										DebugLogging_lastSize = queryListSize;
										DebugLogging_lastSkuSize = mSkuList.size();

										// Refilled in place rather than replaced, so the same list
										// object stays in use.
										mSkuDetailsList.clear();
										mSkuDetailsList.addAll(queryProductDetailsList);

										mInventoryReady = true;

										break;
									}

									// Unavailable service is only counted and logged; the
									// previously loaded details and mInventoryReady stay as they
									// were.
									case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
										DebugLogging_SERVICE_UNAVAILABLE++;
										mActivity.getLogEntries().RecordLog("GPBilling onProductDetailsResponse SERVICE_UNAVAILABLE", 0, "", 0);
										break;
									}

									// Any other code leaves the inventory unchanged.
									default: {
										break;
									}
								}
							}
						});
			}
		});
	}

	@Override
	public boolean isInventoryReady() {
		return mInventoryReady;
	}

	/**
	 * Linear scan comparing the lower-cased id exactly with each loaded product id; returns null
	 * when no product matches or the details have not loaded yet.
	 */
	public ProductDetails findSku(String sku) {
		ProductDetails productDetailsFound = null;

		String lsku = sku.toLowerCase(Locale.ENGLISH);
		for (ProductDetails productDetails : mSkuDetailsList) {
			if (productDetails.getProductId().equals(lsku)) {
				productDetailsFound = productDetails;
				break;
			}
		}

		return productDetailsFound;
	}

	/**
	 * Reads "productId" from the receipt JSON and returns that product's price in micros, so 1.99
	 * comes back as 1990000. It returns 0 for malformed JSON, a missing "productId" key (getString
	 * throws JSONException) or a product with no loaded details.
	 */
	@Override
	public long getMicroPriceFromReceipt(String receipt) {

		ProductDetails productInfo = null;

		try {
			JSONObject object = new JSONObject(receipt);

			// This case is only logged; the lookup still runs and usually finds nothing.
			if (!mInventoryReady) {
				mActivity.getLogEntries().RecordLog("GPBilling Attempt to getMicroPriceFromReceipt before skus have loaded ", 0, "", 0);
			}

			String receiptId = object.getString("productId");

			productInfo = findSku(receiptId);

			if (productInfo == null) {
				// only a limited number of failures are reported
				if (maxRecordLogs > 0) {
					maxRecordLogs--;

					StringBuilder string = new StringBuilder();
					string.append("GPBilling getMicroPriceFromReceipt failed to find sku ");
					string.append(receiptId).append(" from ").append(mSkuDetailsList.size()).append(" registered skus ");
					string.append(", isInventoryReady=").append(mInventoryReady);
					string.append(" DebugLogging_NumConnections:").append(DebugLogging_NumConnections);
					string.append(" DebugLogging_NumOnDisconnects:").append(DebugLogging_NumOnDisconnects);
					string.append(" DebugLogging_NumQueryProducts:").append(DebugLogging_NumQueryProducts);
					string.append(" DebugLogging_SERVICE_UNAVAILABLE:").append(DebugLogging_SERVICE_UNAVAILABLE);
					string.append(" DebugLogging_lastFound:").append(DebugLogging_lastFound);
					string.append(" DebugLogging_lastMissing:").append(DebugLogging_lastMissing);
					string.append(" DebugLogging_lastSize:").append(DebugLogging_lastSize);
					string.append(" DebugLogging_lastSkuSize:").append(DebugLogging_lastSkuSize);
					string.append(" API:").append(Build.VERSION.SDK_INT);

					mActivity.getLogEntries().RecordLog(string.toString(), 0, mUserId, 0);
				}

				return 0;
			}
		} catch (JSONException e) {
			return 0;
		}

		return productInfo.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
	}

	/**
	 * Returns the currency of the first loaded product that has a one-time offer, or null when
	 * none has one.
	 */
	@Override
	public String getCurrencyCode() {
		String currencyCode = null;

		for (ProductDetails productDetails : mSkuDetailsList) {
			ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

			if (oneTimePurchaseOfferDetails != null) {
				currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
				break;
			}
		}

		return currencyCode;
	}

	/**
	 * Meant for polling: it returns the same receipt JSON until mReceipt is cleared, and only then
	 * takes the next queued purchase. Nothing is handed out before product details have loaded.
	 */
	@Override
	public String getReceipt() {
		if (!mInventoryReady) {
			return null;
		}

		if ((mReceipt == null) && (mOutstandingPurchases.size() > 0)) {

			// Oldest purchase first; it leaves the queue here, and onPurchasesUpdated will not
			// queue it again while it is mReceipt.
			mReceipt = mOutstandingPurchases.remove(0);

			if (mActivity.getNativeMethods() != null) {
				for (String productId : mReceipt.getProducts()) {
					ProductDetails aProduct = findSku(productId);
					if (aProduct != null) {

						String currencyCode = aProduct.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
						long priceInMicros = aProduct.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
						// Micros are converted to whole currency units for tracking, for example
						// 1990000 / 1000000 = 1.99, once for each product id in the purchase.
						mActivity.getNativeMethods().JAVA_UATrackPurchase(currencyCode,
								(double) priceInMicros / 1000000.0f,
								productId);
					}
				}
			}

			// In debug builds the receipt is consumed at once, without waiting for validation.
			if (PDMainActivity.DEBUG) {
				handlePurchase(mReceipt);
			}
		}

		return mReceipt != null ? mReceipt.getOriginalJson() : null;
	}

	/**
	 * Signature of the receipt last returned by getReceipt; null when there is none.
	 */
	@Override
	public String getSignature() {
		return mReceipt != null ? mReceipt.getSignature() : null;
	}

	@Override
	public String getProductIdFromReceipt(String receipt) {
		return "";
	}

	/**
	 * Returns null for an unknown product. Any bracketed suffix is cut together with the space
	 * before it, for example "Gems (My Game)" becomes "Gems".
	 */
	@Override
	public String getProductTitle(String productId) {

		String title = "";

		productId = productId.toLowerCase(Locale.ENGLISH);

		ProductDetails productInfo = findSku(productId);

		if (productInfo != null) {
			title = productInfo.getTitle();
			int activityNameStart = title.indexOf("(");

			// cut the bracketed part and the space before it
			if (activityNameStart != -1) {
				title = title.substring(0, activityNameStart - 1);
			}
		} else {
			return null;
		}

		return title;
	}

	/**
	 * Returns null when no details are loaded for the id.
	 */
	@Override
	public String getProductDescription(String productId) {

		String description = "";

		productId = productId.toLowerCase(Locale.ENGLISH);
		ProductDetails productInfo = findSku(productId);

		if (productInfo != null) {
			description = productInfo.getDescription();
		} else {
			return null;
		}

		return description;
	}

	/**
	 * Returns the store-formatted price string, or null when no details are loaded for the id.
	 */
	@Override
	public String getProductPrice(String productId) {

		String price = "";

		productId = productId.toLowerCase(Locale.ENGLISH);
		ProductDetails productInfo = findSku(productId);

		if (productInfo != null) {
			price = productInfo.getOneTimePurchaseOfferDetails().getFormattedPrice();
		} else {
			return null;
		}

		return price;
	}

	/*
		Called when a consume started by handlePurchase has finished
	 */
	@Override
	public void onConsumeResponse(BillingResult result, String purchaseToken) {
		// Clears the receipt and the transaction whatever the consume result was.
		mReceipt = null;
		mConsuming = false;
		mCurrentTransaction = null;
	}

	/**
	 * Queries every owned in-app purchase and consumes each one without any validation step,
	 * recording the outcome of each consume in the log.
	 */
	public void consumeOutstandingPurchases() {

		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

		mBillingClient.queryPurchasesAsync(queryPurchasesParams,
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
														 @NonNull List<Purchase> purchases) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// The billing library returns a list of valid purchases made
							if (purchases == null) {
								return;
							}
							for (Purchase record : purchases) {
								ConsumeParams consumeParams =
										ConsumeParams.newBuilder()
												.setPurchaseToken(record.getPurchaseToken())
												.build();

								String productIds = record.getProducts().toString();

								mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
									@Override
									public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											String message = "Jordan consumed purchase:" + record.getOriginalJson().toString();
											mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
										}
										else {
											String message = "Jordan didn't consumed purchase:" + record.getOriginalJson().toString();
											mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
										}
									}
								});
							}
						}
					}
				});
	}

	/**
	 * Only PURCHASED items are consumed; pending ones are ignored. The result comes back to
	 * onConsumeResponse on this instance.
	 */
	public void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			mBillingClient.consumeAsync(consumeParams, this);
		}
	}


	/**
	 * Consumes the current receipt when its first product id matches productId, ignoring case.
	 * mReceipt is cleared at once, so getReceipt can hand out the next purchase before the consume
	 * finishes.
	 */
	@Override
	public void transactionIsValidated(String productId, float levelPercentage) {
		if (mReceipt == null) {
			return;
		}

		String sku = mReceipt.getProducts().get(0);
		String id = mReceipt.getProducts().get(0);

		if (id.equalsIgnoreCase(productId)) {
			mConsuming = true;

			handlePurchase(mReceipt);

			mReceipt = null;
		}
	}

	@Override
	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * Runs through executeServiceRequest, so it connects first if needed; the result goes on to
	 * onPurchasesUpdated via onQueryPurchasesFinished.
	 */
	public void queryPurchases() {

		executeServiceRequest(new Runnable() {
			@Override
			public void run() {

				mBillingClient.queryPurchasesAsync(
						QueryPurchasesParams.newBuilder()
											.setProductType(BillingClient.ProductType.INAPP)
											.build(),
						new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(BillingResult billingResult,
																 List purchases) {
								if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									Log.w(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
								}
								onQueryPurchasesFinished(billingResult, purchases);
							}
						});
			}
		});
	}

	/**
	 * A failed query, or a missing client, is only logged. Otherwise the query's list is passed on
	 * with a newly built OK result, so onPurchasesUpdated sorts those purchases in its OK branch.
	 */
	private void onQueryPurchasesFinished(BillingResult result, List purchasesList) {

		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
			return;
		}

		BillingResult newBillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

		onPurchasesUpdated(newBillingResult, purchasesList);
	}

	/**
	 * While disconnected, the runnable runs only if the new connection's setup returns OK;
	 * otherwise it is dropped, unless a retry later succeeds.
	 */
	private void executeServiceRequest(final Runnable runnable) {
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect.
			startServiceConnection(runnable);
		}
	}

	/**
	 * Setup OK sets the flags, replays a deferred product query and then runs executeOnSuccess.
	 * Retryable failure codes reconnect with backoff, but only when retries are enabled. Any other
	 * failure is logged and executeOnSuccess never runs.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess) {

		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {

				DebugLogging_NumOnDisconnects++;

				mIsServiceConnected = false;
				mIsServiceDisconnected = true;

				if (retryConnections) {
					reconnectServiceConnection(executeOnSuccess);
				}
			}

			@Override
			public void onBillingSetupFinished(BillingResult result) {

				mBillingClientResponseCode = result.getResponseCode();

				if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					// This doesn't mean that your app is set up correctly in the console -- it just
					// means that you have a connection to the Billing service.

					mIsServiceConnected = true;
					mIsServiceDisconnected = false;

					if (mCall_sendProductsQuery_OnInitialise) {
						sendProductsQuery();
					}

					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}

				} else if (retryConnections &&
						((mBillingClientResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) ||
						(mBillingClientResponseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) ||
						(mBillingClientResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED))) {
					// These responses warrant a retry
					reconnectServiceConnection(executeOnSuccess);
				} else {
					// Service not resolving so no point holding the user up
					// retrying forever
					mActivity.getLogEntries().RecordLog("GPBilling Library failed to Connect Code:" + mBillingClientResponseCode + " Error:" + result.getDebugMessage() + " API:" + Build.VERSION.SDK_INT, 0, mUserId, 0);
				}
			}
		});
	}

	/**
	 * Complete means no flow is open and no error was recorded; a failed flow leaves this false
	 * and makes isTransactionCancelled true.
	 */
	@Override
	public boolean isTransactionComplete() {
		return (mCurrentTransaction == null) && mTransactionError == null;
	}

	@Override
	public boolean isTransactionCancelled() {
		return (mTransactionError != null) && mTransactionError.length() > 0;
	}

	/**
	 * True only once connected and at least one product's details are loaded.
	 */
	@Override
	public boolean isServiceRunning() {
		return mIsServiceConnected && (mSkuDetailsList != null) && (mSkuDetailsList.size() > 0);
	}

	/// <summary>
	/// Receives purchase results from the billing client and from queryPurchases()
	/// </summary>
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

		if (PDMainActivity.DEBUG && mActivity.getNativeMethods().getPARAMInt("OPTION_NOTFINALRELEASE") == 1) {
			mActivity.getSurfaceView().getNumTouches();
		}

		int responseCode = billingResult.getResponseCode();

		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:

				// An OK result with no list triggers a purchase query, which comes back here with
				// a list.
				if (purchases == null) {
					queryPurchases();
					return;
				}

				for (Purchase curPurchase : purchases) {

					// Only PURCHASED items are queued; pending ones are left until a later update
					// reports them purchased.
					if (curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// Routing uses the first product id's prefix, and the duplicate checks
						// compare purchase tokens against both the queue and its validating list.
						if (isGooglePlayPointsPurchase(curPurchase)) {
							if (isNewGooglePlayPointsPurchase(curPurchase)) {
								mGooglePlayPointPurchases.add(curPurchase);
							}
						} else if (isPromoCodesPurchase(curPurchase)) {
							if (isNewPromoCodesPurchase(curPurchase)) {
								mPromoCodesPurchases.add(curPurchase);
							}
						} else if (!mOutstandingPurchases.contains(curPurchase)) {
							// the purchase currently held as the receipt is not queued again
							if (mReceipt == null || !mReceipt.getPurchaseToken().equals(curPurchase.getPurchaseToken())) {
								mOutstandingPurchases.add(curPurchase);
							}
						}

						// Ends the open flow when the purchased first product id equals it; both
						// sides are lower-case, because makePurchase lower-cases the sku.
						if (curPurchase.getProducts().get(0).equals(mCurrentTransaction)) {
							mCurrentTransaction = null;
						}
					}
				}

				break;

			case BillingClient.BillingResponseCode.USER_CANCELED:

				// Setting an error makes isTransactionCancelled report true for this flow.
				mTransactionError = "billingError:[" + billingResult.getResponseCode() + "] USER_CANCELED ERROR " + billingResult.getDebugMessage();

				break;

			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:

				mTransactionError = "billingError:[" + billingResult.getResponseCode() + "] ERROR " + billingResult.getDebugMessage();

				if (purchases == null) {
					queryPurchases();
				}
				break;

			// The error is cleared and the owned items are consumed at once, so the product can be
			// bought again.
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:

				mTransactionError = null;

				if (purchases == null) {
					queryPurchases();
				} else {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				}

				break;

			default:

				// Unknown errors are recorded as well; with no list, owned purchases are queried
				// again.
				mTransactionError = "billingError:[" + billingResult.getResponseCode() + "] ERROR " + billingResult.getDebugMessage();
				if (purchases == null) {
					queryPurchases();
				}
				break;
		}
	}

	/**
	 * Consumes every purchase returned by a successful query, without queueing or validation.
	 */
	@Override
	public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (Purchase curPurchase : purchases) {
				handlePurchase(curPurchase);
			}
		}
	}

	/**
	 * Lower-cases the sku, then runs the purchase runnable directly or after connecting. The
	 * runnable opens the transaction, derives the account id, looks up the details and launches
	 * the flow.
	 */
	@Override
	public void makePurchase(String sku) {
		sku = sku.toLowerCase(Locale.ENGLISH);

		final PurchaseRunnable purchaseRunnable = new PurchaseRunnable() {
			@Override
			public void run() {
				mTransactionError = null;
				mCurrentTransaction = this.sku;

				String userId = "";

				// the obfuscated account id is the SHA-256 hex digest of the stored cog value
				try {
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					// The digest is written as 64 lower-case hex characters, two per byte.
					digest.update(mActivity.getNativeMethods().JAVA_GetValue("StoredCog").getBytes());
					byte[] hash = digest.digest();
					Formatter formatter = new Formatter();
					for (byte b : hash) {
						formatter.format("%02x", b);
					}
					userId = formatter.toString();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				ProductDetails details = findSku(sku);

				// Without details no flow can be launched, so an error is recorded and pollers see
				// the transaction as cancelled.
				if (details == null) {

					mActivity.getLogEntries().RecordLog("GPBilling makePurchase No details for sku:" + sku + " numskus:" + mSkuDetailsList.size(), 0, mActivity.getNativeMethods().JAVA_GetValue("StoredCog"), 0);
					mTransactionError = "Could not find sku:" + mCurrentTransaction + "in productlist";

					return;
				}

				ArrayList productDetailsParamsList = new ArrayList();

				productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
						// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
						.setProductDetails(details)
						.build()
				);

				try {
					BillingFlowParams params = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(productDetailsParamsList)
							.setObfuscatedAccountId(userId)
							.build();

					// Launch the billing flow
					BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
				} catch (Exception e) {
					mActivity.getLogEntries().RecordLog("GPBilling makePurchase crash with sku:" + sku, 0, "", 1);
				}
			}
		};

		purchaseRunnable.sku = sku;

		executeServiceRequest(purchaseRunnable);
	}

	/**
	 * Only the first product id of the purchase is checked for the prefix.
	 */
	private boolean isGooglePlayPointsPurchase(Purchase purchase) {
		String gpPointProductId = "gpp_";

		String workProductId = purchase.getProducts().get(0);
		boolean isGooglePlayPointsPurchase = workProductId.startsWith(gpPointProductId);

		return isGooglePlayPointsPurchase;
	}

	/**
	 * A purchase counts as new only if its token is neither queued nor awaiting validation, so a
	 * fetched item is not queued again when a later query reports it.
	 */
	private boolean isNewGooglePlayPointsPurchase(Purchase curPurchase) {
		boolean newGooglePlayPointsPurchase = true;
		for (Purchase gpPointPurchase : mGooglePlayPointPurchases) {
			if (gpPointPurchase.getPurchaseToken().equals(curPurchase.getPurchaseToken())) {
				newGooglePlayPointsPurchase = false;
				break;
			}
		}
		// also check if this item is currently being validated by the back end
		for (Purchase gpPointPurchase : mGooglePlayPointValidating) {
			if (gpPointPurchase.getPurchaseToken().equals(curPurchase.getPurchaseToken())) {
				newGooglePlayPointsPurchase = false;
				break;
			}
		}

		return newGooglePlayPointsPurchase;
	}

	private boolean isNewPromoCodesPurchase(Purchase curPurchase) {
		boolean newPromoCodesPurchase = true;
		for (Purchase promoCodesPurchase : mPromoCodesPurchases) {
			if (promoCodesPurchase.getPurchaseToken().equals(curPurchase.getPurchaseToken())) {
				newPromoCodesPurchase = false;
				break;
			}
		}

		for (Purchase promoCodesValidatingPurchase : mPromoCodesValidating) {
			if (promoCodesValidatingPurchase.getPurchaseToken().equals(curPurchase.getPurchaseToken())) {
				newPromoCodesPurchase = false;
				break;
			}
		}

		return newPromoCodesPurchase;
	}

	private boolean isPromoCodesPurchase(Purchase purchase) {
		String promoCodeProductId = "promo_";

		String workProductId = purchase.getProducts().get(0);
		boolean isPromoCodesPurchase = workProductId.startsWith(promoCodeProductId);

		return isPromoCodesPurchase;
	}

	/**
	 * Reads the head of the queue without removing it; returns "{}" when the queue is empty.
	 */
	@Override
	public String getGooglePlayPointsSignature() {
		return mGooglePlayPointPurchases.size() > 0 ? mGooglePlayPointPurchases.get(0).getSignature() : "{}";
	}

	@Override
	public int getGooglePlayPointsPurchaseNumber() {
		return mGooglePlayPointPurchases.size();
	}

	/**
	 * Moves the head of the queue into the validating list and returns its JSON, or "{}" when the
	 * queue is empty.
	 */
	@Override
	public String getGooglePlayPointsPurchase() {
		if (mGooglePlayPointPurchases.size() > 0) {
			Purchase receipt = mGooglePlayPointPurchases.remove(0);
			mGooglePlayPointValidating.add(receipt);
			return receipt.getOriginalJson();
		}
		return "{}";
	}

	/**
	 * Finds the validating purchase whose token matches the "purchaseToken" in the receipt,
	 * consumes it and drops it from the list. Malformed JSON leaves the token null, so nothing
	 * matches.
	 */
	@Override
	public void validatedGooglePlayPointsPurchase(String receipt) {
		String originalJson = receipt;
		String validatedPurchaseToken = null;

		try {
			JSONObject json = new JSONObject(originalJson);
			validatedPurchaseToken = json.getString("purchaseToken");
		} catch (JSONException e) {
		}

		for (final Purchase purchase : mGooglePlayPointValidating) {
			if (purchase.getPurchaseToken().equals(validatedPurchaseToken)) {
				ConsumeParams consumeParams =
						ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

				String productIds = purchase.getProducts().toString();

				mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							String message = "#GPP consumed promotion:" + purchase.getOriginalJson().toString();
							mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
						} else {
							String message = "#GPP didn't consume promotion:" + purchase.getOriginalJson().toString();
							mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
						}
					}
				});

				mGooglePlayPointValidating.remove(purchase);

				// Leaving the loop straight after remove is needed, because continuing a for-each
				// over a list that was just changed throws ConcurrentModificationException.
				break;
			}
		}
	}

	@Override
	public String getPromoCodesSignature() {
		return mPromoCodesPurchases.size() > 0 ? mPromoCodesPurchases.get(0).getSignature() : "{}";
	}

	@Override
	public int getPromoCodesPurchaseNumber() {
		return mPromoCodesPurchases.size();
	}

	/**
	 * Moves the head of the queue into the validating list and returns its JSON, or "{}" when the
	 * queue is empty.
	 */
	@Override
	public String getPromoCodesPurchase() {
		if (mPromoCodesPurchases.size() > 0) {
			Purchase receipt = mPromoCodesPurchases.remove(0);
			mPromoCodesValidating.add(receipt);
			return receipt.getOriginalJson();
		}
		return "{}";
	}

	/**
	 * Works like validatedGooglePlayPointsPurchase, for the "promo_" lists.
	 */
	@Override
	public void validatedPromoCodesPurchase(String receipt) {
		String originalJson = receipt;
		String validatedPurchaseToken = null;

		try {
			JSONObject json = new JSONObject(originalJson);
			validatedPurchaseToken = json.getString("purchaseToken");
		} catch (JSONException e) {
		}

		for (final Purchase purchase : mPromoCodesValidating) {
			if (purchase.getPurchaseToken().equals(validatedPurchaseToken)) {
				ConsumeParams consumeParams =
						ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

				String productIds = purchase.getProducts().toString();

				mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							String message = "#PromoCodes consumed promotion:" + purchase.getOriginalJson().toString();
							mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
						} else {
							String message = "#PromoCodes didn't consume promotion:" + purchase.getOriginalJson().toString();
							mActivity.getLogEntries().RecordLog(message, 1, mActivity.getIdentity().pId(), 0);
						}
					}
				});

				mPromoCodesValidating.remove(purchase);

				break;
			}
		}
	}

	/**
	 * Returns false because purchase results arrive through onPurchasesUpdated instead.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		//handled in the onPurchasesUpdated function
		return false;
	}
}
