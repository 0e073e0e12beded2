/*
 * Contract for a store billing backend. It covers lifecycle and activity-result forwarding,
 * product registration and queries for price, title and description, purchase and restore, and the
 * current transaction's receipt and signature.
 */
package com.solneren.android.core;

import android.content.Intent;

public interface PDBillingApi {
    void initialise();

    void onResume();

    void onDestroy();

    boolean isInitialised();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void restoreTransactions();

    void makePurchase(String productID);

    boolean isTransactionComplete();

    boolean isTransactionCancelled();

    void transactionIsValidated(String transactionId);

    String getReceipt();

    String getSignature();

    void registerProductId(String productID);

    void sendProductsQuery();

    String getProductPrice(String productID);

    String getProductTitle(String productID);

    String getProductDescription(String productID);

    boolean isInventoryReady();

    boolean isServiceRunning();
}
