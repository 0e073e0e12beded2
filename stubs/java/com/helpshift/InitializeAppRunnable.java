// Stand-in for the support desk SDK's install step: initializes the app through the bridge.
package com.helpshift;

import android.app.Application;

import java.util.Map;

public class InitializeAppRunnable implements Runnable {
    private final Application application;
    private final String apiKey;
    private final String domain;
    private final String appId;
    private final Map<String, Object> config;

    public InitializeAppRunnable(Application application, String apiKey, String domain, String appId, Map<String, Object> config) {
        this.application = application;
        this.apiKey = apiKey;
        this.domain = domain;
        this.appId = appId;
        this.config = config;
    }

    @Override
    public void run() {
        Core.bridge.initializeApp(application, apiKey, domain, appId, config);
    }
}
