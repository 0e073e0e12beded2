// Stand-in for the IronSource ads SDK: the offerwall manager (placements, logger, initialised flag, adapter).
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceLogger;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class OfferwallManager implements AdUnitManager {
    /** The placement name last asked for. */
    public String currentPlacementName;
    public final IronSourceObject.Configuration configuration;
    public final IronSourceLogger logger;
    /** True once the offerwall is initialised. */
    public final AtomicBoolean initialized = new AtomicBoolean();
    /** The adapter that shows the offerwall. */
    public final AbstractAdapter adapter;
    public final ProviderSettings providerSettings = new ProviderSettings();
    public Activity activity;

    OfferwallManager(IronSourceObject.Configuration configuration, IronSourceLogger logger, AbstractAdapter adapter) {
        this.configuration = configuration;
        this.logger = logger;
        this.adapter = adapter;
    }

    @Override
    public void onResume(Activity activity) {
        this.activity = activity;
    }

    /** The settings handed to the adapter with each show. */
    public static final class ProviderSettings {
        public final JSONObject offerwallSettings = new JSONObject();
    }
}
