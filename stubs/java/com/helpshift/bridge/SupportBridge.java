// Stand-in for the support desk SDK's module bridge: one interface for the support and the campaigns module, each implementing its own part.
package com.helpshift.bridge;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public interface SupportBridge {
    // campaigns module
    default com.helpshift.supportsettings.SupportSettings getCampaignsHelper() { return null; }
    default void initializeApp(Application application, String apiKey, String domainName, String platformId, Map<String, Object> configuration) { }
    default void handlePushIntent(Context context, Intent intent) { }
    default void setDeviceId(Context context, String deviceId) { }
    default boolean setCampaignFilter(String filter, String secondaryFilter, String filterAttribute) { return false; }
    default void initializeSdk(Application application, String apiKey, String domainName, String platformId, Map<String, Object> configuration) { }

    // support module
    default com.helpshift.settings.SupportSettings getSettings() { return null; }
    default void initialize(Application application, String domain, String appId, String apiKey, Map<String, Object> map) { }
    default void handleIntent(Context context, Intent intent) { }
    default void handlePushToken(Context context, String token) { }
    default boolean validateKeys(String domain, String appId, String apiKey) { return false; }
    default void initializeWithConfig(Application application, String domain, String appId, String apiKey, Map<String, Object> map) { }
}
