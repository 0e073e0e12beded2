// Stand-in for Adjust's Criteo plugin: writes the Criteo data and the customer id into the event's partner parameters.
package com.adjust.sdk.plugin;

import com.adjust.sdk.AdjustEvent;

import java.util.List;

/**
 * Each method writes its values into the event's partner parameters, replacing any earlier value
 * under the same key, customer_id included.
 */
public class AdjustCriteo {
    public static void injectCustomEvent2IntoEvent(AdjustEvent event, String data, long value, String customerId) {
        event.addPartnerParameter("custom_data", data);
        event.addPartnerParameter("custom_value", String.valueOf(value));
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectUserLevelIntoEvent(AdjustEvent event, int level, String customerId) {
        event.addPartnerParameter("user_level", String.valueOf(level));
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectViewListingIntoEvent(AdjustEvent event, List<String> productIds, String customerId) {
        event.addPartnerParameter("product_ids", String.join(",", productIds));
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectViewProductIntoEvent(AdjustEvent event, String productId, String customerId) {
        event.addPartnerParameter("product_id", productId);
        event.addPartnerParameter("customer_id", customerId);
    }
}
