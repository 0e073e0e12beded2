/*
 * Turns a JSON configuration string into a ready `Analytics` facade. `createAnalytics` parses the
 * config and takes one of two paths. If analytics is disabled, it returns an inert `Analytics`.
 * Otherwise it builds the default data and creates `GluAnalytics` through
 * `createGluAnalyticsImpl`, optionally adding `SharedPreferencesAnalytics`. It wraps these in
 * `Analytics`, subscribes an event handler, and initializes either when a config arrives over the
 * event bus or at once with the local config. Every instance shares the two static loopers, and
 * creation reads and writes install, version and launch-count keys in `SharedPreferences`.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;

/**
 * Creates {@link Analytics} instance.
 */
public class AnalyticsFactory {
    /**
     * `SharedPreferences` key for the launch counter that decides, in non-development builds, on
     * which launches real performance sampling runs.
     */
    private static final String SPKEY_APP_LAUNCH_TICK = "AppLaunchSampleTick";
    private final YLogger mLog = YLogger.create(getClass());
    private final Context mApplicationContext;
    /**
     * Created once when the class loads, so every analytics built by any factory in the process
     * uses this same looper for its main record stream and for `GluAnalytics`. The random UUID
     * suffix keeps the name distinct.
     */
    private static final Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());
    /**
     * A second looper, handed only to the pps record stream, so pps work runs apart from the main
     * stream's looper.
     */
    private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-" + UUID.randomUUID());

    /**
     * Creates instance.
     *
     * @param context the context object. Must not be null.
     */
    public AnalyticsFactory(Context context) {
        // Precondition: a null context fails here, before anything else runs.
        Common.require(context != null, "context == null");
        // Keeps the application context rather than the caller's context and registers it in
        // `Common` for helpers that need a context.
        mApplicationContext = context.getApplicationContext();
        Common.setApplicationContext(mApplicationContext);

        mLog.i("SDK.VERSION",
                "n", "GluAnalytics",
                "v", "7.6.1-7e2ab28");
    }

    /**
     * Reads the `csdk.gluAnalytics` sub-map and fails with an exception on an empty application
     * name, missing AWS values, an environment other than PROD or QA, an unparsable geo URL, or
     * equal Kinesis directories. As side effects it writes `previousVersion` and, in
     * non-development builds with performance enabled, the launch tick to `SharedPreferences`.
     */
    private IAnalytics createGluAnalyticsImpl(Map<String, Object> config, Map<String, Object> data, GluEventBus eventBus) {
        // Parse "gluAnalytics" config node
        Map<String, Object> gluAnalyticsConfig = ConfigUtil.getMap(config, "csdk.gluAnalytics");

        final String appName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.applicationName");
        Common.require(!TextUtils.isEmpty(appName), "GluAnalytics applicationName can't be empty.");

        // Defaults to 3 when the key is absent.
        final long sessionLimitOrphanEvent = ConfigUtil.getLong(gluAnalyticsConfig, "gluAnalytics.sessionLimitOrphanEvent", 3);

        final List<Object> crashEvents = ConfigUtil.getList(gluAnalyticsConfig, "gluAnalytics.criticalEvents", null);

        // Cognito config
        AwsProperties awsProperties = new AwsProperties(
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.accountId", "YOUR_AWS_ACCOUNT_ID"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.identityPoolId", "us-east-1:YOUR_IDENTITY_POOL_ID"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.unauthRoleArn", "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE"),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.authRoleArn", null),
                ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.cognito.region", "us-east-1"));
        // `authRoleArn` is left out of this check and may stay null.
        Common.require(!TextUtils.isEmpty(awsProperties.accountId)
                        && !TextUtils.isEmpty(awsProperties.identityPoolId)
                        && !TextUtils.isEmpty(awsProperties.unauthenticatedRoleArn)
                        && !TextUtils.isEmpty(awsProperties.region),
                "Some AWS properties are missing");

        // Common environment
        final boolean isDebug = ConfigUtil.getBoolean(config, "build.development");
        // The environment default follows `build.development`: true gives QA, false or absent
        // gives PROD.
        final String defaultEnvironment = isDebug ? "QA" : "PROD";
        final String env = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.environment", defaultEnvironment);

        // Default streams
        final String defaultKinesisStream;
        final String defaultPpsKinesisStream;
        // The match is exact and case-sensitive, so a value such as "prod" reaches the throw
        // below.
        if (TextUtils.equals(env, "PROD")) {
            defaultKinesisStream = "glu_mobile_kinesis_prod";
            defaultPpsKinesisStream = "revtech_pps_update_prod";
        } else if (TextUtils.equals(env, "QA")) {
            defaultKinesisStream = "glu_mobile_kinesis_qa";
            defaultPpsKinesisStream = "revtech_pps_update_qa";
        } else {
            throw new IllegalArgumentException("unsupported environment: " + env);
        }

        final String geoUrlString = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.geoPublish", "https://prod.geo.analytics.example/geoservice/v2/publishdetailed");

        final String streamName = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.streamName", defaultKinesisStream);
        final String prefName = ConfigUtil.getString(gluAnalyticsConfig, "gluAnalytics.sharedPreferencesName", "glu-analytics");
        final String kinesisDir = ConfigUtil.getString(gluAnalyticsConfig, "amazonAws.kinesis.directory", "glukinesis");
        // Megabytes to bytes: the default 5 gives 5 * 1024 * 1024 = 5,242,880. Only the pps stream
        // receives this limit, at the `setMaxStorageSize` call.
        final long maxStorageSize = ConfigUtil.getLong(gluAnalyticsConfig, "amazonAws.kinesis.maxStorageSizeInMB", 5) * 1024 * 1024;
        final String sessionUrl = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.sessionID", "https://prd1.session.analytics.example");

        final String ppsStream = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisStreamName", defaultPpsKinesisStream);
        final String ppsApplicationId = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.applicationId", null);
        final String ppsMarketplace = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.marketplace", "GooglePlay");
        final String ppsKineisDir = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.kinesisDirectory", "glukinesis-pps");
        // The pps environment is read on its own, defaulting to PROD, and does not follow `env`.
        final String ppsEnvironment = ConfigUtil.getString(gluAnalyticsConfig, "playerProfileService.environment", "PROD");

        final String buildTag = ConfigUtil.getString(config, "build.buildTag");

        final URL geoURL;
        try {
            geoURL = new URL(geoUrlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        final KinesisSharedCognito kinesisUser = new KinesisSharedCognito(mApplicationContext, awsProperties);
        // Both streams share one Cognito user but persist records in their own directory, so equal
        // directory names are rejected before either stream is created.
        Common.require(!TextUtils.equals(kinesisDir, ppsKineisDir), "Kinesis directories must be different");
        final IRecordStream stream = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, kinesisUser, kinesisDir);
        IRecordStream ppsRecordStream = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, kinesisUser, ppsKineisDir);
        ppsRecordStream.setMaxStorageSize(maxStorageSize);

        Map<String, Object> reconfigureJson = null;
        // A remote config cached by an earlier run. Any parse failure is swallowed and leaves
        // `reconfigureJson` null, so the local config is used instead.
        String cachedRtConfig = Common.loadStringFromCacheFile("gasdkrmtcfg");
        if (cachedRtConfig != null) {
            try {
                reconfigureJson = CollectionUtil.parseJsonObject(cachedRtConfig);
            } catch (Exception ignored) {
            }
        }

        // The pps frequency list and the default frequency (1 when absent) come from the cached
        // config when it parsed, otherwise from the config passed in.
        Map<String, Object> ppsJson = reconfigureJson != null ? reconfigureJson : config;
        ppsRecordStream.setRecordsFrequencyList(
                ConfigUtil.getMap(ppsJson, "csdk.gluAnalytics.ppsEvents.frequencyList"),
                ConfigUtil.getLong(reconfigureJson != null ? reconfigureJson : config, "csdk.gluAnalytics.ppsEvents.defaultFrequency", 1));

        // A dummy stream takes the place of the configured pps stream when pps is disabled or no
        // pps applicationId is set. In that case the stream configured above is not passed to
        // `GluAnalytics`.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.playerProfileService", false) || TextUtils.isEmpty(ppsApplicationId)) {
            ppsRecordStream = new DummyRecorderStream();
        }

        // These flags invert "disabled" keys, so an absent key means sending is on.
        final boolean isSendMtuPenguin = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.sendPenguinMTU", false);
        final boolean isSendRevIdPenguin = !ConfigUtil.getBoolean (config, "csdk.gluAnalytics.disabled.revID", false);

        final SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // True until the "appinstalled" preference reads true. This method reads that key but
        // never writes it.
        final boolean isAppInstalled = !sharedPref.getBoolean("appinstalled", false);

        final String preAppVersion = sharedPref.getString("previousVersion", "");
        final String currAppVersion = ConfigUtil.getString(data, "applicationVersion");
        // Counts as an update only when both versions are non-empty and differ. On a first run the
        // stored version is "", so the result is false.
        final boolean isAppUpdate = !TextUtils.isEmpty(preAppVersion)
                && !TextUtils.isEmpty(currAppVersion)
                && !currAppVersion.equals(preAppVersion);
        // save this version for the next start
        sharedPref.edit().putString("previousVersion", currAppVersion).apply();

        // Defaults to 0 when `data` has no `preInitTime`.
        final double preInitTime = ConfigUtil.getDouble(data, "preInitTime", 0);

        final boolean isNoGluPerformance = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.performance", false);
        final IPerformance gluPerformance;

        final GluPerformanceDummy gluPerformanceDummy = new GluPerformanceDummy();
        if (!isNoGluPerformance) {
            // The default sample interval is 1/30 in development builds and 1 otherwise.
            double sampleInterval = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.sampleInterval", isDebug ? 1.0 / 30 : 1);
            double targetFrameRate = ConfigUtil.getDouble(config, "csdk.gluAnalytics.performance.targetFrameRate", 30);
            long intervalByAppLaunchProdOnly = ConfigUtil.getLong(config, "csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 10);

            // With the default interval of 10, a tick of 0 creates real sampling and stores 1.
            // Ticks 1 to 10 use the dummy and increment, and tick 11 exceeds 10, so sampling runs
            // again and the tick resets to 1. Sampling therefore happens on launches 1, 12, 23 and
            // so on.
            if (!isDebug) {
                int appsLaunch = sharedPref.getInt(SPKEY_APP_LAUNCH_TICK, 0);

                if (appsLaunch == 0 || appsLaunch > intervalByAppLaunchProdOnly) {
                    gluPerformance = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate,
                            isDebug, preInitTime, isAppInstalled, isAppUpdate);
                    appsLaunch = 1;
                } else {
                    gluPerformance = gluPerformanceDummy;
                    appsLaunch++;
                }

                SharedPreferences.Editor spEditor = sharedPref.edit();
                spEditor.putInt(SPKEY_APP_LAUNCH_TICK, appsLaunch);

                spEditor.apply();
            } else {
                gluPerformance = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate,
                        isDebug, preInitTime, isAppInstalled, isAppUpdate);
            }
        } else {
            gluPerformance = gluPerformanceDummy;
        }

        // The default here is true, so taking the UID from the remote config stays off unless the
        // key is explicitly false. The cache service and tomography checks below follow the same
        // pattern.
        boolean isSetUIDFromRTConf = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.setUIDFromRTConf", true);
        CacheService cacheService = null;
        if (!ConfigUtil.getBoolean(gluAnalyticsConfig, "disabled.cacheService", true)) {
            String cacheURLString = ConfigUtil.getString(gluAnalyticsConfig, "endpoint.cacheService", "https://prod-rest.ccs.analytics.example/api/v1/putData");
            // The timeout is in seconds. The default 25 * 60 = 1500 is compared in `CacheService`
            // against elapsed-realtime seconds.
            long cacheServiceTimeout = ConfigUtil.getLong(gluAnalyticsConfig, "cacheService.timeoutInSec", 25 * 60);
            cacheService = new CacheService(mApplicationContext.getPackageName(), cacheURLString, cacheServiceTimeout);
        }

        boolean isTomographyEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.tomography", true);

        // All arguments are positional, so their order must match the `GluAnalytics` constructor
        // exactly. `sSharedLooper` is the same looper the main stream was given.
        GluAnalytics analytics = new GluAnalytics(mApplicationContext, sSharedLooper,appName, env, buildTag, data,
                geoURL, sessionUrl, sharedPref, stream, streamName,
                ppsRecordStream, ppsStream, ppsApplicationId,
                ppsMarketplace, ppsEnvironment,
                gluPerformance, sessionLimitOrphanEvent, isSendRevIdPenguin, isSetUIDFromRTConf, isTomographyEnabled, isSendMtuPenguin,
                crashEvents, cacheService, false, true);
        // Receives the bus chosen in `createAnalytics`, which is `DISCONNECTED` when the event bus
        // is disabled in config.
        analytics.enablePinpoint(eventBus);

        return analytics;
    }

    /**
     * Returns `revSDKVersion` from the `revsdk.properties` asset. It returns "" on any exception,
     * such as a missing asset, and null when the file lacks that key.
     */
    private static String getRevSDKVersion(Context context) {
        try {
            Properties properties = new Properties();
            AssetManager assetManager = context.getAssets();
            try (InputStream inputStream = assetManager.open("revsdk.properties")) {
                properties.load(inputStream);
            }

            return properties.getProperty("revSDKVersion");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Creates analytics with configuration json string.
     *
     * @param jsonConfig the configuration json string. Must not be null.
     * @param moreData the extra data merged into the default analytics data. This <code>Map</code> is optional.
     * @return the {@link Analytics} instance.
     */
    public Analytics createAnalytics(@NonNull String jsonConfig, @Nullable Map<String, Object> moreData) {
        // Enforces the non-null contract at run time as well as through the annotation.
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        final Map<String, Object> config;
        final String fullConfigJson;
        try {
            // The parsed map is serialized back to JSON so the config getter can be handed the
            // full config as a string. A parse error is rethrown through `Common.propagate`.
            config = CollectionUtil.parseJsonObject(jsonConfig);
            fullConfigJson = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // Disabled path: the `Analytics` gets no implementations, a getter that returns nulls, no
        // event bus and a callback that does nothing. It is initialized with null config and
        // handler, and none of the setup below runs.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics")) {
            Analytics analytics = new Analytics(Collections.EMPTY_LIST, new DummyAnalyticsParametersGetters(), null,
                    mApplicationContext);
            analytics.init(new IAnalyticsCallback() {
                @Override
                public void setPushToken(String token) {
                }

                @Override
                public void internalTargetedAdsChanged(boolean status) {
                }

                @Override
                public void onDestroy() {
                }

                @Override
                public void onInit(String applicationName, String deviceIdentifier, String environment, String sessionIdentifier, String revenueIdentifier,
                                   String version) {
                }

                @Override
                public void onUserIdChanged(String userId, String previousUserId) {
                }

                @Override
                public void recordAnalyticsRequest(String eventName, String eventPlayerId, String eventPlayTime,
                                                   String params, String userId, String revId, String deviceId) {
                }

                @Override
                public void onUpdateSessionId() {
                }
            });
            analytics.internal_firebaseInitialize(null, null);
            return analytics;
        }

        // Runs only on the enabled path, before the analytics implementation is built.
        StringStore.init();

        // The bus choice also decides, through `isConnected()` below, whether initialization waits
        // for a config request.
        final GluEventBus gluEventBus = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false) ?
                GluEventBus.DISCONNECTED : GluEventBus.SHARED;
        final Map<String, Object> memory = AnalyticsData.buildDefault(mApplicationContext);
        // `moreData` is merged into the defaults. The result is the `data` map from which
        // `createGluAnalyticsImpl` reads `applicationVersion` and `preInitTime`.
        CollectionUtil.putAll(memory, moreData);

        final List<IAnalytics> internals = new ArrayList<IAnalytics>();
        final IAnalytics gluAnalytics = createGluAnalyticsImpl(config, memory, gluEventBus);
        internals.add(gluAnalytics);

        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
            SharedPreferences settings = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
            internals.add(new SharedPreferencesAnalytics(mApplicationContext, settings));
        }

        final IAnalyticsParametersGetter getter;
        // Parameter lookups go to `GluAnalytics` when it implements the getter interface.
        // Otherwise they go to a dummy that answers null.
        if (gluAnalytics instanceof IAnalyticsParametersGetter) {
            getter = (IAnalyticsParametersGetter) gluAnalytics;
        } else {
            getter = new DummyAnalyticsParametersGetters();
        }

        // Uses the local broadcast bus only where `isSupported()` reports it available, otherwise
        // a dummy.
        final EventBus eventBus = LocalBroadcastManagerEventBus.isSupported() ?
                LocalBroadcastManagerEventBus.getInstance(mApplicationContext) : DummyEventBus.INSTANCE;
        final Analytics analytics = new Analytics(internals, getter, eventBus, mApplicationContext);

        // The handler serves both as the init callback and as the handler passed to
        // `internal_firebaseInitialize`, so it must exist before either call.
        final GluAnalyticsEventHandler eventHandler = GluAnalyticsEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN,
                analytics, getRevSDKVersion(mApplicationContext));

        analytics.init(eventHandler);

        boolean isConfigUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.configUpdate", false);
        // Seconds to milliseconds: the default 3 gives 3000, and a fractional value such as 2.5
        // gives 2500 after truncation.
        long timeoutMS = (long) (ConfigUtil.getDouble(config, "csdk.gluAnalytics.configUpdate.timeoutInSec", 3) * 1000);

        // On this path initialization happens inside the callback, so the caller gets `analytics`
        // back before any config has been applied.
        if (gluEventBus.isConnected() && !isConfigUpdateDisabled) {
            ConfigGetterEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, new IAction2<String, String>() {
                @Override
                public void apply(String json, String source) {
                    mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", source != null ? source.toUpperCase(Locale.US) : null);

                    Map<String, Object> configData = null;
                    try {
                        // A malformed JSON string received over the bus is rethrown from inside
                        // the callback.
                        configData = CollectionUtil.parseJsonObject(json);
                    } catch (JSONException e) {
                        throw Common.propagate(e);
                    }

                    // Falls back to the original parsed config when parsing yields no map.
                    if (configData != null) {
                        analytics.internal_firebaseInitialize(configData, eventHandler);
                    } else {
                        // unexpected case. just call original config
                        analytics.internal_firebaseInitialize(config, eventHandler);
                    }
                }
            }, fullConfigJson).requestConfig(timeoutMS);

            return analytics;
        }

        // No bus or config update is disabled, so the local config is applied immediately.
        mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", "APP-NO-EB");

        analytics.internal_firebaseInitialize(config, eventHandler);

        return analytics;
    }

    public static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {

        private DummyAnalyticsParametersGetters(){}

        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }

        @Override
        public String getSessionIdentifier() {
            return null;
        }

        @Override
        public String getRevenueIdentifier() {
            return null;
        }

        @Override
        public Map<String, Object> getCustomProperties() {
            return null;
        }
    }
}
