package com.solneren.android.thirdparty;

/**
 * Receives completed purchases for tracking.
 */
public interface PDPurchasingReceiver
{
    void notifyPurchase(final Float price, final String currencyStr, final String productId, final String orderId, final String userId);
}
