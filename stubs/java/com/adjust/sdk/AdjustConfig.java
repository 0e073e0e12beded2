// Stand-in for the Adjust attribution SDK: the SDK config (context, app token, environment, log level, deep link listener).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public OnDeeplinkResponseListener onDeeplinkResponseListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        onDeeplinkResponseListener = listener;
    }
}
