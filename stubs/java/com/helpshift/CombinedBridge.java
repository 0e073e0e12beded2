// Stand-in for the support desk SDK's combined bridge: hands each call on to the support module (SupportApi) and the campaigns module (CampaignsApi).
package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.helpshift.bridge.SupportBridge;
import com.helpshift.campaigns.CampaignsApi;
import com.helpshift.support.SupportApi;

import java.util.Map;

public class CombinedBridge implements SupportBridge {
    public static class InstanceHolder {
        public static final CombinedBridge instance = new CombinedBridge();
    }

    @Override
    public void initializeApp(Application application, String apiKey, String domainName, String platformId, Map<String, Object> configuration) {
        CampaignsApi.InstanceHolder.instance.initializeApp(application, apiKey, domainName, platformId, configuration);
        SupportApi.InstanceHolder.INSTANCE.initialize(application, domainName, platformId, apiKey, configuration);
    }

    @Override
    public void initializeSdk(Application application, String apiKey, String domainName, String platformId, Map<String, Object> configuration) {
        CampaignsApi.InstanceHolder.instance.initializeSdk(application, apiKey, domainName, platformId, configuration);
        SupportApi.InstanceHolder.INSTANCE.initializeWithConfig(application, domainName, platformId, apiKey, configuration);
    }

    /** Campaign pushes (with a "cid") go to the campaigns module, others to the support module. */
    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent.hasExtra("cid")) {
            CampaignsApi.InstanceHolder.instance.handlePushIntent(context, intent);
        } else {
            SupportApi.InstanceHolder.INSTANCE.handleIntent(context, intent);
        }
    }

    @Override
    public void handlePushToken(Context context, String token) {
        SupportApi.InstanceHolder.INSTANCE.handlePushToken(context, token);
    }

    @Override
    public boolean setCampaignFilter(String filter, String secondaryFilter, String filterAttribute) {
        return CampaignsApi.InstanceHolder.instance.setCampaignFilter(filter, secondaryFilter, filterAttribute);
    }
}
