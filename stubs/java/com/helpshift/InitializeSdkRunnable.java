// Stand-in for the support desk SDK's install step: initializes the modules through the bridge with the trimmed keys (the raw ones are not needed here).
package com.helpshift;

import android.app.Application;

import java.util.Map;

public class InitializeSdkRunnable implements Runnable {
    private final Application application;
    private final Map<String, Object> config;
    private final String apiKey;
    private final String domain;
    private final String appId;

    public InitializeSdkRunnable(Application application, Map<String, Object> config, String rawApiKey, String rawDomain, String rawAppId,
                 String apiKey, String domain, String appId) {
        this.application = application;
        this.config = config;
        this.apiKey = apiKey;
        this.domain = domain;
        this.appId = appId;
    }

    @Override
    public void run() {
        Core.bridge.initializeSdk(application, apiKey, domain, appId, config);
    }
}
