/*
 * Turns support requests into SupportActions calls, either directly or by posting them to
 * BackgroundExecutor. openSupport and openSupportWithConfig queue their work on the main thread,
 * and processInBackground queues it on a background thread. The SupportBridge methods forward
 * their arguments straight through on the calling thread. The private constructor leaves
 * InstanceHolder.INSTANCE as the only instance on which the bridge methods can be called.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.helpshift.bridge.SupportBridge;
import com.helpshift.settings.SupportSettings;
import com.helpshift.support.config.ConfigMapper;
import com.helpshift.util.concurrent.executors.dispatch.BackgroundExecutor;

import java.util.Map;

public final class SupportApi implements SupportBridge {
    public final static class LegacySupportApi extends SupportActions.Options {

    }

    /**
     * Private, so instances come only from InstanceHolder; the static methods need no instance.
     */
    private SupportApi() {}

    public static void openSupport(final Activity activity, final SupportConfig config) {
        // The config is flattened into a map here, on the caller's thread, before the runnable is
        // queued.
        final Map<String, Object> map = ConfigMapper.toMap(config);
        BackgroundExecutor.runOnMainThread(new OpenSupportRunnable(activity, map));
    }

    @Deprecated
    public static void openSupportWithConfig(final Activity activity, final Map<String, Object> map) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            public final void run() {
                SupportActions.openSupportWithConfig(activity, map);
            }
        });
    }

    public static void processInBackground(final String processId) {
        // Unlike the open methods, this work goes to a background thread rather than the main
        // thread.
        BackgroundExecutor.runInBackground(new Runnable() {
            public final void run() {
                SupportActions.processInBackground(processId);
            }
        });
    }

    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the JVM does once, on first
         * access.
         */
        public final static SupportApi INSTANCE = new SupportApi();
    }

    @Override
    public final SupportSettings getSettings() {
        return null;
    }

    @Override
    public final void initialize(Application application, String domain, String appId, String apiKey, Map<String, Object> map) {
        SupportActions.initialize(application, domain, appId, apiKey);
    }

    @Override
    public final void handleIntent(Context context, Intent intent) {
        SupportActions.handleIntent(context, intent);
    }

    @Override
    public final void handlePushToken(Context context, String token) {
        SupportActions.handlePushToken(context, token);
    }

    @Override
    public final boolean validateKeys(String domain, String appId, String apiKey) {
        return SupportActions.validateKeys(domain, appId, apiKey);
    }

    @Override
    public final void initializeWithConfig(Application application, String domain, String appId, String apiKey, Map<String, Object> map) {
        SupportActions.initializeWithConfig(application, domain, appId, apiKey, map);
    }
}
