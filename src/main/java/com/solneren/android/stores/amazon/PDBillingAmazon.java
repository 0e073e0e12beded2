/*
 * Adapts Amazon in-app purchasing to the PDBillingApi interface that the game polls. The
 * constructor registers a listener with PurchasingService. initialise requests user data, and
 * setAmazonUserId marks the store ready. Product ids are lowercased and queued in batches for
 * getProductData, and the resulting Product details land in mSkus for the title, price and
 * description getters. makePurchase clears the previous state and starts a purchase; handleReceipt
 * then fills mPacket and mReceipt. The caller polls isTransactionComplete, isTransactionCancelled
 * and getReceipt, and fulfillment is reported back through transactionIsValidated.
 */
package com.solneren.android.stores.amazon;

import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.solneren.android.core.PDBillingApi;
import com.solneren.android.core.PDMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PDBillingAmazon implements PDBillingApi {

    private final String TAG = "#PDBillingAmazon";
    private final boolean usePurchaseUpdate = false;
    
    private PDMainActivity mActivity;
    
    private Map<String, Product> mSkus;
    private boolean mTransactionCancelled;
    
    private Receipt mReceipt;
    private String mUserId;
    private String mMarket;
    private JSONObject mPacket;
    
    private PurchasingListener mPurchasingListener;
    private Set<String> mRegister;
    private boolean mInitialised;
    /**
     * Maximum number of ids sent in one getProductData request; the constructor sets it to 20.
     */
    private int mQueryBatchSize;

    /**
     * Holds packets built by ReceiptToPackage; no code shown here reads or clears this list.
     */
    private List<JSONObject> mOutstandingPurchases;

    public PDBillingAmazon(PDMainActivity activity) {
        mSkus = new HashMap<String, Product>();
        mTransactionCancelled = false;
        mInitialised = false;
        mQueryBatchSize = 20;
        mOutstandingPurchases = new ArrayList<JSONObject>();

        mActivity = activity;
        mPurchasingListener = new PDPurchasingListener(this);
        PurchasingService.registerListener(mActivity, mPurchasingListener);
    }

    /**
     * Fills the caller's packet, adds it to mOutstandingPurchases, then reports fulfillment for
     * whatever receipt is in mReceipt, not the receipt passed in. Any exception, including a null
     * purchase date or user data, sets the cancelled flag instead.
     */
    public void ReceiptToPackage(Receipt receipt, JSONObject packet, UserData userData) {       
        try {
            long milliSeconds = receipt.getPurchaseDate().getTime();
            // Integer division truncates before rounding, so 1999 ms becomes 1 second.
            long purchaseDateSeconds = Math.round(milliSeconds / 1000);
            packet.put("productType", receipt.getProductType().toString());
            packet.put("receiptId", receipt.getReceiptId());
            packet.put("sku", receipt.getSku());
            packet.put("purchaseDate", purchaseDateSeconds);
            packet.put("userId", userData.getUserId());
            packet.put("marketplace", userData.getMarketplace());
            mOutstandingPurchases.add(packet);
            transactionIsValidated(receipt.getSku());
        } catch (Exception e) {
            mTransactionCancelled = true;
        }
    }

    public void disableAllPurchases() {
        mSkus = null;
    }

    /**
     * Removes each sku from mSkus and also empties the caller's set, so the set passed in must be
     * mutable.
     */
    public void disablePurchaseForSkus(Set<String> skus) {
        Iterator<String> iterator = skus.iterator();
        while (iterator.hasNext()) {
            String sku = iterator.next();
            mSkus.remove(sku);
            iterator.remove();
        }
    }

    /**
     * Copies every entry into mSkus and empties the caller's map while doing so.
     */
    public void enablePurchaseForSkus(Map<String, Product> map) {
        Iterator<Map.Entry<String, Product>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Product> entry = iterator.next();
            mSkus.put(entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }

    public void ensureDestroyed() {
    }

    @Override
    public String getProductDescription(String productId) {
        // Lowercasing with a fixed locale keeps lookups independent of the device language, for
        // example the Turkish dotless i.
        String productString = productId.toLowerCase(Locale.ENGLISH);
        Product product = mSkus.get(productString);
        String result = null;
        if (product != null) {
            result = product.getDescription();
        }
        
        return result;
    }

    @Override
    public String getProductPrice(String productId) {
        String productString = productId.toLowerCase(Locale.ENGLISH);
        Product product = mSkus.get(productString);
        String result = null;
        if (product != null) {
            result = product.getPrice();
        }

        return result;
    }

    @Override
    public String getProductTitle(String productId) {
        String productString = productId.toLowerCase(Locale.ENGLISH);
        Product product = mSkus.get(productString);
        String result = null;
        if (product != null) {
            result = product.getTitle();
        }

        return result;
    }

    @Override
    public String getReceipt() {
        // Hands the packet out only once: a second call returns null until another receipt is
        // handled.
        String result = null;
        if (mPacket != null) {
            result = mPacket.toString();
            mPacket = null;
        } 
        return result;
    }

    @Override
    public String getSignature() {
        return "";
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false: no activity results are handled by this store
        return false;
    }

    /**
     * mReceipt is stored even if building the packet threw, so isTransactionComplete can report
     * true while isTransactionCancelled is also true.
     */
    public void handleReceipt(Receipt receipt, UserData userData) {
        try {
            long milliSeconds = receipt.getPurchaseDate().getTime();
            long purchaseDateSeconds = Math.round(milliSeconds / 1000);
            mPacket = new JSONObject();
            mPacket.put("productType", receipt.getProductType().toString());
            mPacket.put("receiptId", receipt.getReceiptId());
            mPacket.put("sku", receipt.getSku());
            mPacket.put("purchaseDate", purchaseDateSeconds);
            mPacket.put("userId", userData.getUserId());
            mPacket.put("marketplace", userData.getMarketplace());
        } catch (Exception e) {
            mTransactionCancelled = true;
        }
        mReceipt = receipt;
    }
    
    @Override
    public void initialise() {
        PurchasingService.getUserData();
    }
    
    @Override
    public boolean isInitialised() {
        return mInitialised;
    }

    @Override
    public boolean isInventoryReady() {
        // Stays true until disableAllPurchases sets the map to null.
        return (mSkus != null);
    }

    @Override
    public boolean isServiceRunning() {
        return true;
    }

    @Override
    public boolean isTransactionCancelled() {
        return mTransactionCancelled;
    }

    @Override
    public boolean isTransactionComplete() {
        // Polling has a side effect: the first true result notifies fulfillment and clears
        // mReceipt, so the next call returns false.
        boolean result = false;
        if (mReceipt != null) {
            result = true;
            transactionIsValidated(mReceipt.getSku());
        }
        return result;
    }

    @Override
    public void makePurchase(String productToPurchase) {        
        String productString = productToPurchase.toLowerCase(Locale.ENGLISH);
        
        // Clears the last purchase's results so polling cannot report a stale receipt or
        // cancellation for this one.
        mTransactionCancelled = false;
        mReceipt = null;
        mPacket = null;
        
        PurchasingService.purchase(productString);    
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    public void purchaseFailed(Receipt receipt) {
        mTransactionCancelled = true;
    }

    @Override
    public void registerProductId(String productId) {        
        String productString = productId.toLowerCase(Locale.ENGLISH);
        // The set is created lazily, so the size check only runs once it exists. With a batch size
        // of 20, the 21st call sends a copy of the first 20 ids and starts a new set holding only
        // the 21st.
        if (mRegister == null) {
            mRegister = new HashSet<String>();
        }
        else if (mRegister.size() >= mQueryBatchSize ) {
            // Send a full batch before starting a new one
            PurchasingService.getProductData(new HashSet<String>(mRegister));
            mRegister = new HashSet<String>();
        }            
        mRegister.add(productString);
    }

    @Override
    public void restoreTransactions() {

    }

    @Override
    public void sendProductsQuery() {
        // Sends any remainder below a full batch; setting the set to null makes the next
        // registerProductId start fresh.
        if (mRegister != null) {
            if (mRegister.size() > 0) {
                PurchasingService.getProductData(mRegister);    
                mRegister = null;
            }
        }
    }

    public void setAmazonUserId(String userId, String marketplace) {
        mUserId = userId;
        mMarket = marketplace;
        // Only this method sets mInitialised, so isInitialised stays false until user data has
        // been supplied.
        mInitialised = true;
    }

    @Override
    public void transactionIsValidated(String productId) {

        if (mReceipt != null) {
            PurchasingService.notifyFulfillment(mReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }
        mReceipt = null;
    }
}
