/*
 * Tracks in-app purchase receipts so each can be priced from the store and sent out for
 * validation, keeping each pending receipt in a local SQLite database until a validation result
 * arrives. Each receipt moves through two tables: trackRevenue writes it to the unverified table,
 * and a successful product details query moves it to the unvalidated table with the price and
 * currency added. An inAppPurchaseValidated event from the event bus then deletes the row once the
 * receipt is accepted. All database work is queued on one single-thread executor, so tasks run one
 * at a time in the order submitted, and table creation from the constructor comes before them.
 * init must set the callback before anything is published, handleIAPEvents must subscribe before
 * any results come back, and onResume or setUserID retries both stages for rows left pending.
 */
package csdk.gluapptracking.revenue;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.BuildConfig;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.SqlHelper;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

public class GoogleRevenueReportingImpl implements IRevenueReportingImpl {
    /**
     * Holds receipts from trackRevenue until the product details query for their product succeeds;
     * each row has a nonce, product id, receipt and extra JSON.
     */
    private static final String TABLE_IAP_UNVERIFIED_REPORT = "unverified";
    /**
     * Holds receipts that have their price and currency until a validation event reports them
     * valid or duplicate; every row here is published again on each onResume and setUserID.
     */
    private static final String TABLE_IAP_UNVALIDATED_REPORT = "unvalidatedgvs";

    /**
     * The nonce is the value passed to mDB.delete and mDB.has to find a row, so it identifies one
     * tracked purchase as it moves between the two tables.
     */
    private static final String COLUMN_NONCE = "n";
    private static final String COLUMN_PRODUCT_ID = "pI";
    private static final String COLUMN_RECEIPT = "r";
    private static final String COLUMN_EXTRA = "e";
    private static final String COLUMN_PRODUCT_PRICE_CURRENCY = "pPC";
    private static final String COLUMN_PRODUCT_PRICE = "pP";

    /**
     * Only events on this channel are handled, and handleIAPEvents subscribes to it.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.singular.iapValidationStatus";

    private final String mIapReceiptEnvironment;
    private final String mIapValidationEndpoint;

    private YLogger mLog = YLoggerFactory.getLogger(getClass());
    private Activity mActivity;
    /**
     * Replaced by connect under the instance lock, but also read from the background thread and
     * from destroy without that lock.
     */
    private volatile BillingClient mBillingClient;
    /**
     * Assigned by the initDb task that the constructor queues first, so tasks queued after it on
     * the same single-thread executor find it set.
     */
    private SqlHelper mDB;
    /**
     * Stays null until init; while it is null, validateInAppPurchase returns without publishing
     * and the row stays in the unvalidated table for a later retry.
     */
    private IAppTrackingInternalCallback mCallback = null;
    private GluEventBus mEventBus = null;
    /**
     * Token returned by subscribe in handleIAPEvents and given back to unsubscribe in destroy.
     */
    private Object mToken;
    /**
     * A single thread, so database reads, moves and deletes never overlap and run in submission
     * order.
     */
    private ScheduledExecutorService mBackgroundExecutor;


    /**
     * Only creates the executor and queues the table setup; no billing connection is made until
     * init or a store query calls connect.
     */
    public GoogleRevenueReportingImpl(final Activity activity, final String iapReceiptEnvironment, final String iapValidationEndpoint) {
        this.mActivity = activity;
        this.mIapReceiptEnvironment = iapReceiptEnvironment;
        this.mIapValidationEndpoint = iapValidationEndpoint;
        this.mBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();

        final Runnable initDb = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(activity.getApplicationContext());
                mDB.createTable(TABLE_IAP_UNVERIFIED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT"});
                // Same columns as the unverified table plus currency and price; price is DOUBLE
                // because it is stored already converted from micros.
                mDB.createTable(TABLE_IAP_UNVALIDATED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA, COLUMN_PRODUCT_PRICE_CURRENCY, COLUMN_PRODUCT_PRICE}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE"});
                // The full contents of both tables are dumped only when debug logging is on, so
                // this read costs nothing otherwise.
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> rows = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    for (int i = 0; i < rows.size(); i++) {
                        mLog.d("UNVERIFIED PRODUCTS", null, null, "nonce", rows.get(i).get(COLUMN_NONCE), "productId", rows.get(i).get(COLUMN_PRODUCT_ID),
                                "receipt", rows.get(i).get(COLUMN_RECEIPT));
                    }
                    rows = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    for (int i = 0; i < rows.size(); i++) {
                        mLog.d("UNVALIDATED PURCHASES", null, null, "nonce", rows.get(i).get(COLUMN_NONCE), "productId", rows.get(i).get(COLUMN_PRODUCT_ID),
                                "receipt", rows.get(i).get(COLUMN_RECEIPT), "currency", rows.get(i).get(COLUMN_PRODUCT_PRICE_CURRENCY), "price", rows.get(i).get(COLUMN_PRODUCT_PRICE));
                    }
                }
            }
        };

        try {
            mBackgroundExecutor.execute(initDb);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            initDb.run();
        }
    }

    /**
     * Synchronized so that two callers cannot each build a client. It returns at once when a ready
     * client exists; otherwise it ends any old client and starts a new one. startConnection
     * reports back through its listener asynchronously, so the new client can still be not ready
     * when this returns.
     */
    private synchronized void connect() {
        if (null != mBillingClient && mBillingClient.isReady()) {
            return;
        }
        try {
            // The billing library version is read through reflection only for the log; any failure
            // just logs Unknown.
            mLog.d("CONNECT", "V", null, BuildConfig.class.getField("VERSION_NAME").get(null));
        } catch (Exception e) {
            mLog.d("CONNECT", "V", "Unknown");
        }
        try {
            // The stale client is ended before it is replaced; an error here is logged and does
            // not stop the rebuild.
            if (null != mBillingClient) {
                mBillingClient.endConnection();
            }
        } catch (Exception e) {
            mLog.e("CONNECT", "Exception", e.getMessage());
        }

        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                    }
                })
                .build();

        try {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    mLog.d("ON.BILLING.SERVICE.DISCONNECTED", null, null);
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    mLog.d("ON.BILLING.SETUP.FINISHED", "Result", getBillingResult(billingResult));
                }
            });
        } catch (Throwable e) {
            mLog.e("CONNECT", "Exception", e.getMessage());
        }
    }

    /**
     * Maps a response code to a readable name for logging, for example OK gives
     * BILLING_RESPONSE_RESULT_OK and any code not listed gives BILLING_RESPONSE_RESULT_Unknown.
     */
    private String getBillingResult(BillingResult billingResult) {
        String result;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                result = "BILLING_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                result = "DEVELOPER_ERROR";
                break;

            case BillingClient.BillingResponseCode.ERROR:
                result = "ERROR";
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                result = "FEATURE_NOT_SUPPORTED";
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                result = "ITEM_ALREADY_OWNED";
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                result = "ITEM_NOT_OWNED";
                break;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                result = "ITEM_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.OK:
                result = "OK";
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                result = "SERVICE_DISCONNECTED";
                break;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                result = "SERVICE_TIMEOUT";
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                result = "SERVICE_UNAVAILABLE";
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = "USER_CANCELED";
                break;

            default:
                result = "Unknown";
        }
        return "BILLING_RESPONSE_RESULT_" + result;
    }

    /**
     * Returns the first offer that has an infinitely recurring pricing phase, or null when the
     * offer list is null or no offer has such a phase.
     */
    private ProductDetails.SubscriptionOfferDetails getSubscriptionOrdinaryOffer(ProductDetails item) {
        if (null != item.getSubscriptionOfferDetails()) {
            for (ProductDetails.SubscriptionOfferDetails subOffer : item.getSubscriptionOfferDetails()) {
                if (getSubscriptionOrdinaryOfferPricing(subOffer) != null) {
                    return subOffer;
                }
            }
        }
        return null;
    }

    private ProductDetails.PricingPhase getSubscriptionOrdinaryOfferPricing(ProductDetails.SubscriptionOfferDetails subOffer) {
        return getSubscriptionPricingForRecurrenceMode(subOffer, ProductDetails.RecurrenceMode.INFINITE_RECURRING);
    }

    /**
     * Scans the phases in list order and returns the first one with the given recurrence mode, or
     * null if none matches.
     */
    private ProductDetails.PricingPhase getSubscriptionPricingForRecurrenceMode(ProductDetails.SubscriptionOfferDetails subOffer, int recurrenceMode) {
        for (ProductDetails.PricingPhase pricingPhase : subOffer.getPricingPhases().getPricingPhaseList()) {
            if (pricingPhase.getRecurrenceMode() == recurrenceMode) {
                return pricingPhase;
            }
        }
        return null;
    }

    private boolean isSubscription(ProductDetails item) {
        // A product counts as a subscription only when its type is SUBS and it has at least one
        // offer.
        return BillingClient.ProductType.SUBS.equals(item.getProductType()) && null != item.getSubscriptionOfferDetails() && !item.getSubscriptionOfferDetails().isEmpty();
    }

    /**
     * Requests details for the given product ids. For each product returned, it moves every
     * unverified row with that id into the unvalidated table with its price and publishes it for
     * validation. If the client is not ready, it logs and returns, and the rows stay unverified
     * until the next retry.
     */
    private void queryStoreItems(final List<String> productIds) {
        connect();
        if (!mBillingClient.isReady()) {
            mLog.e("QUERY.STORE.ITEMS", "V", "BILLING SERVICE is not connected");
            return;
        }

        try {
            // Only the INAPP type is queried; the loop builds one Product entry per id for each
            // type in this array.
            final String[] types = {BillingClient.ProductType.INAPP};

            final List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
            for (String type : types) {
                for (String productId : productIds) {
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
                }
            }
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            mLog.d("QUERY.STORE.ITEMS", "v", productIds.toString());
            mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull final QueryProductDetailsResult queryProductDetailsResult) {
                    final int responseCode = billingResult.getResponseCode();
                    // Only an OK response moves any rows; any other code is logged with its debug
                    // message and the tables are left unchanged.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        for (final ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {
                            final String productId = productDetails.getProductId();
                            final String currencyCode;
                            final Double price;
                            // Price is micros times 1e-6, so 1990000 micros gives 1.99; a one-time
                            // offer is used first, then the first infinitely recurring
                            // subscription phase, otherwise price and currency are both null.
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                price = oneTimePurchaseOfferDetails.getPriceAmountMicros() * 0.000001d;
                                currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                            } else if (isSubscription(productDetails)) {
                                final ProductDetails.SubscriptionOfferDetails subscriptionOrdinaryOffer = getSubscriptionOrdinaryOffer(productDetails);
                                final ProductDetails.PricingPhase pricingPhase = getSubscriptionOrdinaryOfferPricing(subscriptionOrdinaryOffer);
                                price = pricingPhase.getPriceAmountMicros() * 0.000001d;
                                currencyCode = pricingPhase.getPriceCurrencyCode();
                            } else {
                                currencyCode = null;
                                price = null;
                            }
                            mLog.d("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse productId = " + productId + " currencyCode = " + currencyCode + " price = " + price);
                            try {
                                // The move is queued on the background thread because the listener
                                // runs on a billing callback thread; if the queue rejects it, the
                                // rows simply stay unverified.
                                mBackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The task can still run after destroy has called
                                        // shutdown, so it checks and does nothing in that case.
                                        if (mBackgroundExecutor.isShutdown()) {
                                            return;
                                        }
                                        List<Map<String, Object>> unverifiedReports = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                                        if (unverifiedReports != null) {
                                            for (int i = 0; i < unverifiedReports.size(); i++) {
                                                // Every row matching the product id is moved, so two
                                                // purchases of the same product both get the price
                                                // from this one response.
                                                if (productId.equals(ConfigUtil.getString(unverifiedReports.get(i), COLUMN_PRODUCT_ID))) {
                                                    // Move this iap to TABLE_IAP_UNVALIDATED_REPORT
                                                    String nonce = ConfigUtil.getString(unverifiedReports.get(i), COLUMN_NONCE);
                                                    String receipt = ConfigUtil.getString(unverifiedReports.get(i), COLUMN_RECEIPT);
                                                    String extra = ConfigUtil.getString(unverifiedReports.get(i), COLUMN_EXTRA);
                                                    mLog.d("ADD", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", extra, "localizedCurrencyCode", currencyCode, "localizedPrice", price);
                                                    // The row is written to the unvalidated table before
                                                    // it is deleted from the unverified one, so a
                                                    // failure between the two steps leaves a copy rather
                                                    // than losing the receipt.
                                                    mDB.add(TABLE_IAP_UNVALIDATED_REPORT, nonce, productId, receipt, extra, currencyCode, price);
                                                    mLog.d("DELETE", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", extra);
                                                    mDB.delete(TABLE_IAP_UNVERIFIED_REPORT, nonce);

                                                    validateInAppPurchase(nonce, productId, receipt, extra, currencyCode, price);
                                                }
                                            }
                                        }
                                    }
                                });
                            } catch (RejectedExecutionException e) {
                                mLog.d("THREAD", "Exception", e.getMessage());
                            }
                        }
                    } else {
                        mLog.e("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse ResponseCode = " + responseCode + "Message = " + billingResult.getDebugMessage());
                    }
                }
            });
        } catch (Throwable e) {
            mLog.e("QUERY.STORE.ITEMS", "Exception", e.getMessage());
        }
    }

    // Check unverified purchases and request details
    private void queryUnverifiedStoreItems() {
        // Runs on the background thread so it sees receipts queued earlier. It collects the
        // distinct product ids of the unverified rows, so rows for A, B and A query [A, B].
        // Nothing is queried when the table is empty.
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> productIds = new ArrayList<String>();
                    List<Map<String, Object>> unverifiedReports = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    if (unverifiedReports != null && unverifiedReports.size() != 0) {
                        for (int i = 0; i < unverifiedReports.size(); i++) {
                            if (mBackgroundExecutor.isShutdown()) {
                                return;
                            }
                            String productId = ConfigUtil.getString(unverifiedReports.get(i), COLUMN_PRODUCT_ID);
                            if (!productIds.contains(productId)) {
                                productIds.add(productId);
                            }
                        }
                        // Called on the background thread, so connect and its lock are taken there
                        // and not on the caller's thread.
                        queryStoreItems(productIds);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * The receipt must be a JSON object. A missing purchaseToken becomes an empty string, but a
     * missing packageName or a parse error returns without publishing, and the row stays where it
     * is.
     */
    private void validateInAppPurchase(String nonce, String productId, String receipt, String extra, String priceCurrencyCode, Double localizedPrice) {
        if (null == mCallback) {
            return;
        }
        final String purchaseToken;
        final String packageName;
        try {
            Map<String, Object> receiptFields = JsonUtil.parseJsonObject(receipt);
            if (receiptFields.containsKey("purchaseToken")) {
                purchaseToken = receiptFields.get("purchaseToken").toString();
            } else {
                purchaseToken = "";
            }
            if (receiptFields.containsKey("packageName")) {
                packageName = receiptFields.get("packageName").toString();
            } else {
                mLog.d("VALIDATE.INAPP.PURCHASE", "Error", "missing purchaseToken, original receipt: " + receipt);
                return;
            }
        } catch (JSONException e) {
            mLog.d("VALIDATE.INAPP.PURCHASE", "Exception", e.getMessage());
            return;
        }

        // The map carries everything needed to validate and report the purchase. baseUrl is the
        // configured endpoint with the Google Play receipt path appended, and autoConsume and
        // enableReporting are always true.
        final Map<String, Object> data = Common.createMap();
        data.put("nonce", nonce);
        data.put("productId", productId);
        data.put("localizedPrice", localizedPrice);
        data.put("localizedCurrencyCode", priceCurrencyCode);
        data.put("purchaseToken", purchaseToken);
        data.put("packageName", packageName);
        data.put("receiptEnvironment", mIapReceiptEnvironment);
        data.put("baseUrl", mIapValidationEndpoint + "/v2/receipt/store-receipt/googleplay");
        data.put("autoConsume", true);
        data.put("enableReporting", true);
        data.put("extra", extra);
        data.put("store", "google");

        mLog.d("VALIDATE.INAPP.PURCHASE", "V", "nonce = " + nonce + " productId = " + productId + " purchaseToken = " + purchaseToken);

        // The result does not come back here; it arrives later as an inAppPurchaseValidated event
        // handled in handleEvent.
        mCallback.publishValidateInAppPurchase(data);
    }

    // Check unvalidated purchases
    private void validateInAppPurchases() {
        try {
            // Publishes every unvalidated row again in table order, stopping early if the executor
            // is shut down partway through.
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    List<Map<String, Object>> unvalidatedReports = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    if (unvalidatedReports != null) {
                        for (int i = 0; i < unvalidatedReports.size(); i++) {
                            if (mBackgroundExecutor.isShutdown()) {
                                return;
                            }
                            String nonce = ConfigUtil.getString(unvalidatedReports.get(i), COLUMN_NONCE);
                            String productId = ConfigUtil.getString(unvalidatedReports.get(i), COLUMN_PRODUCT_ID);
                            String receipt = ConfigUtil.getString(unvalidatedReports.get(i), COLUMN_RECEIPT);
                            String extra = ConfigUtil.getString(unvalidatedReports.get(i), COLUMN_EXTRA);
                            String currencyCode = ConfigUtil.getString(unvalidatedReports.get(i), COLUMN_PRODUCT_PRICE_CURRENCY);
                            // Price and currency are passed as stored, so they are null when the
                            // product matched neither a one-time offer nor a subscription.
                            Double localizedPrice = ConfigUtil.getDouble(unvalidatedReports.get(i), COLUMN_PRODUCT_PRICE);
                            validateInAppPurchase(nonce, productId, receipt, extra, currencyCode, localizedPrice);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    // IRevenueReportingImpl
    @Override
    public void destroy() {
        // Unsubscribes only if handleIAPEvents ran, since mEventBus is null otherwise.
        if (null != mEventBus) {
            mEventBus.unsubscribe(mToken);
        }
        if (null != mBillingClient) {
            mBillingClient.endConnection();
        }
        // shutdown still lets queued tasks run, but each task checks isShutdown first. Any later
        // execute throws RejectedExecutionException, which the callers catch.
        mBackgroundExecutor.shutdown();
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object subscriber, String id, GluEventBus.Event event) {
        // Runs on whatever thread the event bus delivers on and uses mDB directly, not through the
        // executor.
        Map<String, Object> data = event.data;
        if (CHANNEL_SINGULAR_EVT.equals(event.channel)) {
            if (event.action.equals("inAppPurchaseValidated")) {
                String nonce = ConfigUtil.getString(data, "nonce");
                String errorCode = ConfigUtil.getString(data, "errorCode");
                boolean receiptValid = ConfigUtil.getBoolean(data, "receiptValid");
                mLog.d("handleEvent", "V", "event = " + event.action + " nonce = " + nonce + " receiptValid =  errorCode = " + errorCode);
                // A row is deleted only for a non-empty nonce whose receipt is valid or already
                // seen as DUPLICATE_RECEIPT; any other result keeps the row so it is published
                // again on the next retry.
                if (!Common.isNullOrEmpty(nonce) && (receiptValid || "DUPLICATE_RECEIPT".equals(errorCode))) {
                    if (mDB.has(TABLE_IAP_UNVALIDATED_REPORT, nonce)) {
                        mLog.d("DELETE", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce);
                        mDB.delete(TABLE_IAP_UNVALIDATED_REPORT, nonce);
                    }
                }
            } else {
                // Any other action on this channel throws, while events from other channels are
                // ignored silently.
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public void handleIAPEvents(GluEventBus eventBus) {
        mLog.d("Register IAP event listener", null, null, null, null);
        mEventBus = eventBus;
        // The returned token is kept so destroy can end this subscription.
        mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, Arrays.asList(CHANNEL_SINGULAR_EVT), this);
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
        // Stores the callback first, then starts the billing connection so a client exists before
        // the first store query.
        connect();
    }

    @Override
    public void onResume() {
        // The query is queued before the resend, so the single thread finishes moving newly priced
        // rows before it publishes the unvalidated table.
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    @Override
    public void setUserID(String userID) {
        // Retries both stages exactly as onResume does.
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    @Override
    public void trackRevenue(String productId, String receipt, Map<String, Object> extra) {
        // A fresh random nonce per call means the same receipt tracked twice becomes two separate
        // rows; a null extra is stored as the JSON text {}.
        final String nonce = Common.uuid();
        // Non-validated receipts are saved in the db and will be checked later
        final String extraJson = extra == null ? "{}" : JsonUtil.toJson(extra);
        mLog.d("ADD", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", extraJson);
        // Queued on the background thread after initDb and before the store lookup, so mDB is set
        // and the receipt is kept even if the query fails afterwards.
        final Runnable addReceipt = new Runnable() {
            @Override
            public void run() {
                mDB.add(TABLE_IAP_UNVERIFIED_REPORT, nonce, productId, receipt, extraJson);
            }
        };
        try {
            mBackgroundExecutor.execute(addReceipt);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            addReceipt.run();
        }
        // Queued after addReceipt, so the new row is already in the table when the product ids are
        // collected; if the executor is shut down, this call only logs the rejection.
        queryUnverifiedStoreItems();
    }
}
