/*
 * Builds the ad-facing IAdvertising object from a JSON configuration and optional runtime info.
 * createAdvertising returns a QueuingAdvertising at once and finishes the work on a background
 * thread, either straight away or after the event bus returns an updated config.
 * doCreateAdvertising then builds an AdvertisingImpl, an event handler and a chain of proxies
 * around it. The network SDKs (IronSource, Tapjoy, Anzu) and their per-slot managers are created
 * inside a privacy callback handed to AdvertisingUtil for each ad network. The instance caches its
 * proxy list in mProxies, and createAdvertising resets that cache on every call.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJLogLevel;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * Factory with one piece of per-instance state, the proxy cache, so repeated createAdvertising
 * calls on the same instance share and reset that cache.
 */
public class GluAdsFactory {

    private static final String CONSENT_NO = "0";
    private static final String CONSENT_YES = "1";

    /**
     * Proxy chain placed in front of AdvertisingImpl. createAdvertising clears it, and whichever
     * of doCreateAdvertising or its privacy callback runs first fills it, so later wiring reuses
     * the same proxy objects.
     */
    private List<AdvertisingProxy> mProxies = null;
    private final YLogger log = YLoggerFactory.getLogger(getClass());

    /**
     * Ad slot names that the privacy callback scans, in this order, to decide whether any slot is
     * served by "ironSource". A fresh list is built on each call, so callers may change it.
     */
    private static List<String> componentTypes() {
        final List<String> result = new ArrayList<String>();

        result.add("rewardedInterstitial");
        result.add("interstitial");
        result.add("offerWall");
        result.add("banner");

        return result;
    }

    /**
     * Thin wrappers over ConfigUtil that pull the components, disabled and sdk sub-maps out of the
     * parsed config. Each may return null when the section is absent.
     */
    @Nullable
    private static Map<String, Object> configComponents(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configComponents(config);
    }

    @Nullable
    public static Map<String, Object> configDisabled(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configDisabled(config);
    }

    @Nullable
    private static Map<String, Object> configSdk(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configSdk(config);
    }

    /**
     * Banner slots have no supported implementation here: the method only logs whether the slot is
     * unset or set to an unknown type, and it returns null in both cases.
     */
    @Nullable
    private IAdvertising createBannerOrDie(@NonNull final Callable<Activity> activityGetter,
                                           @NonNull final Map<String, Object> config,
                                           @Nullable final Map<String, Object> runtimeConfig,
                                           @NonNull final KillSwitch killSwitch,
                                           @NonNull final DebugSettings debugSettings,
                                           final boolean isTablet,
                                           @NonNull final CustomSettings customSettings) {
        final Map<String, Object> components = configComponents(config);
        final String type = ConfigUtil.getString(components, "banner");
        // An empty or missing type means the slot is off, which is logged as enabled=false rather
        // than treated as an error.
        if (TextUtils.isEmpty(type)) { // No component configured.
            YLoggers.componentConfiguration(log, "banner", "enabled", Boolean.FALSE);
        } else {
            YLoggers.componentConfiguration(log, "banner", "l", "gluAds",
                "i", "unsupportedType", "v", type);
        }
        return null;
    }

    /**
     * Returns the IronSource interstitial manager when the slot type is "ironSource". It returns
     * null when privacy status is missing, the slot is unset or the type is unknown. It throws
     * only when IronSource is configured but disabled.
     */
    @Nullable
    private IAdvertising createInterstitialOrDie(@NonNull final Callable<Activity> activityGetter,
                                                 @NonNull final Map<String, Object> config,
                                                 @NonNull final KillSwitch killSwitch,
                                                 @NonNull final DebugSettings debugSettings,
                                                 final boolean isTablet,
                                                 @Nullable final CustomSettings customSettings,
                                                 final PrivacyStatus privacyStatus) {

        // The IronSource managers are only built once a privacy status is known, so a null status
        // skips the slot without failing.
        if (privacyStatus == null) {
            log.d("Can't create Interstitial component since the privacy status is null");
            return null;
        }

        final Map<String, Object> components = configComponents(config);
        final String type = ConfigUtil.getString(components, "interstitial");
        if (TextUtils.isEmpty(type)) { // No component configured.
            YLoggers.componentConfiguration(log, "interstitial", "enabled", Boolean.FALSE);
        } else if (TextUtils.equals(type, "ironSource")) {
            // Matches either a "disabled.ironSource" flag or a "disabled.ironSourceInterstitial"
            // flag. See isComponentDisabled for how the second key is built.
            if (isComponentDisabled(config, "ironSource", "interstitial")) {
                throw new IllegalConfigurationException(
                    "IronSource is disabled.");
            }
            return EAIronSource.createIronSourceInterstitialManager(activityGetter, config, isTablet);
        } else {
            YLoggers.componentConfiguration(log, "interstitial",
                "l", "gluAds", "i", "unsupportedType", "v", type);
        }
        return null;
    }

    /**
     * Offer walls of type "tapjoy", "moPub" or "fyber" are all served by the Tapjoy manager. An
     * unknown type throws IllegalConfigurationException, unlike the interstitial slots, which only
     * log it.
     */
    @Nullable
    private IAdvertising createOfferWallOrDie(@NonNull final Callable<Activity> activityGetter,
                                              @NonNull final Map<String, Object> config,
                                              @Nullable final Map<String, Object> runtimeConfig,
                                              @NonNull final KillSwitch killSwitch,
                                              @NonNull final DebugSettings debugSettings,
                                              final boolean isTablet,
                                              final LoadingScreen loadingScreen,
                                              @Nullable final CustomSettings customSettings) {
        final Map<String, Object> components = configComponents(config);
        final String type = ConfigUtil.getString(components, "offerWall");
        // The Tapjoy disable check runs for every type, so a "tapjoyOfferWall" or "tapjoy"
        // disabled flag turns the slot off even when the type is unknown, and then nothing is
        // thrown.
        if (TextUtils.isEmpty(type) ||
            isComponentDisabled(config, "tapjoy", "offerWall")) { // No component configured.
            YLoggers.componentConfiguration(log, "offerWall", "enabled", Boolean.FALSE);
        } else if (TextUtils.equals(type, "tapjoy") || TextUtils.equals(type, "moPub")
            || TextUtils.equals(type, "fyber")) {
            YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", type);
            return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen,
                isTablet, customSettings);
        } else {
            YLoggers.componentConfigurationError(log, "offerWall",
                "l", "gluAds", "e", "unsupportedType", "v", type);
            throw new IllegalConfigurationException("Unsupported offerWall type: " + type + ".");
        }
        return null;
    }

    /**
     * Proxies are listed outermost first; wireProxies turns this list into a chain ending at the
     * AdvertisingImpl. initializationTime is the creation timestamp taken in createAdvertising.
     */
    private static List<AdvertisingProxy> createProxies(
        @NonNull final Callable<Activity> activityGetter,
        @NonNull final Map<String, Object> config,
        @NonNull final Long initializationTime) {
        return Arrays.asList(
            new SuppressionRulesProxy(activityGetter, config, initializationTime));
    }

    /**
     * Same decision flow as createInterstitialOrDie, but for the rewarded slot and its
     * "ironSourceRewardedInterstitial" disabled key.
     */
    @Nullable
    private IAdvertising createRewardedInterstitialOrDie(
        @NonNull final Callable<Activity> activityGetter,
        @NonNull final Map<String, Object> config,
        @Nullable final Map<String, Object> runtimeConfig,
        @NonNull final KillSwitch killSwitch,
        @NonNull final DebugSettings debugSettings,
        final boolean isTablet,
        @NonNull final CustomSettings customSettings,
        final PrivacyStatus privacyStatus) {

        if (privacyStatus == null) {
            log.d("Can't create rewarded interstitial component since the privacy status is null");
            return null;
        }

        final Map<String, Object> components = configComponents(config);
        final String type = ConfigUtil.getString(components, "rewardedInterstitial");
        if (TextUtils.isEmpty(type)) { // No component configured.
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", Boolean.FALSE);
        } else if (TextUtils.equals(type, "ironSource")) {
            if (isComponentDisabled(config, "ironSource", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            return EAIronSource.createIronSourceRewardedInterstitialManager(
                activityGetter, config, isTablet);
        } else {
            YLoggers.componentConfiguration(log, "rewardedInterstitial",
                "l", "gluAds", "i", "unsupportedType", "v", type);
        }
        return null;
    }

    /**
     * Sets up Tapjoy and returns a future for its connection. The future fails with
     * DisabledException when Tapjoy or the API is disabled, completes with "tapjoy" when connect
     * succeeds or no SDK key is configured, and fails with the connect error otherwise. Each call
     * replaces customSettings.tapjoyConnectState, so it must run before
     * createTapjoyOfferWallManager registers its listener on that state.
     */
    @NonNull
    private Future<?>  createTapjoy(@NonNull final Callable<Activity> activityGetter,
                                    @NonNull final Map<String, Object> config,
                                    @Nullable final  Map<String, Object> runtimeConfig,
                                    @NonNull final CustomSettings customSettings,
                                    final boolean isDebug,
                                    final PrivacyStatus privacyStatus,
                                    @NonNull
                                    final AdvertisingImpl advertisingImpl) {
        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());
        final Map<String, Object> disabled = configDisabled(config);
        final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        // Resolves the activity once; the same instance is used for privacy, connect and session
        // calls below.
        final Activity activity = Common.call(activityGetter);
        customSettings.tapjoyConnectState = new TapjoyConnectState();
        
        // Both disabled paths still broadcast a "disabled" privacy stage for Tapjoy so that
        // listeners of AdvertisingImpl hear about it, and no privacy callback is registered.
        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds",
                "enabled", Boolean.FALSE);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                activity, "tapjoy", "disabled", null, advertisingImpl);
            return disabledFuture();
        } else if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", Boolean.FALSE,
                "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                activity, "tapjoy", "disabled", null, advertisingImpl);
            return disabledFuture();
        }
        // Marks the Tapjoy privacy stage as started before the "added" broadcast, whose callback
        // pushes consent data into the SDK.
        advertisingImpl.updatePrivacyStage("tapjoy", "started");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy",
            "added",
            new IAction1<PrivacyStatus>() {
                @Override
                public void apply(final PrivacyStatus param) {
                    // Maps each PrivacyStatus flag onto the Tapjoy privacy policy. GDPR is only
                    // ever set to TRUE here and never reset to FALSE. The advertising ID is opted
                    // out for both under-age and teen users.
                    final TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
                    log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                    privacyPolicy.setUserConsent(param.hasConsent ? TJStatus.TRUE : TJStatus.FALSE);
                    if (param.gdprApplies) {
                        log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                        privacyPolicy.setSubjectToGDPR(TJStatus.TRUE);
                    }
                    if (param.ccpaApplies) {
                        // When CCPA applies, the US privacy string depends on the opt-out flag.
                        // When CCPA does not apply, a third fixed string marks it as not
                        // applicable.
                        privacyPolicy.setUSPrivacy (param.ccpaOptOut ? "1YY-" : "1YN-");
                        if (isDebug) {
                            log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                        }
                    } else {
                        privacyPolicy.setUSPrivacy ("1---");
                    }
                    privacyPolicy.setBelowConsentAge(
                        param.underAgeUser ? TJStatus.TRUE : TJStatus.FALSE);
                    Tapjoy.optOutAdvertisingID(activity, param.underAgeUser || param.teenUser);
                }
            }, advertisingImpl);
        // A settable future, so the connect listener callbacks, which run later on the UI thread,
        // can complete it.
        final Futures.SettableFuture ret = Futures.settable();
        // With no SDK key there is nothing to connect, so the future reports success at once and
        // no connect is attempted.
        if (TextUtils.isEmpty(sdkKey)) {
            ret.set("tapjoy");
            return ret;
        }
        final Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // SDK log verbosity follows the same debug flag that turns on toasts (debug.all in the sdk
        // config).
        if (isDebug) {
            connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.DEBUG);
        } else {
            connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.INFO);
        }
        // Connect runs on the UI thread. The connect state is set to true first and back to false
        // in both listener outcomes, with its listener cleared, so a waiting offer wall manager is
        // released exactly once per outcome.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                customSettings.tapjoyConnectState.set(true);
                Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectFailure(int code, String message) {
                        final Exception e = new Exception("Tapjoy SDK is not initialized. code=" + code + ", m=" + message);
                        YLoggers.sdkConfigurationError(log, "tapjoy",
                            "l", "gluAds", "e", e);
                        ret.setException(e);
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", Boolean.FALSE, "tj-c", code, "tj-m", message);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }

                    @Override
                    public void onConnectSuccess() {
                        YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", Boolean.TRUE);
                        ret.set("tapjoy");
                        if (isDebug) {
                            Tapjoy.setLoggingLevel(TJLogLevel.DEBUG);
                        }

                        // After a successful connect the activity is attached and a session is
                        // started, in that order.
                        Tapjoy.setActivity(activity);
                        Tapjoy.startSession();
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", Boolean.FALSE);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }
                });
            }
        });
        return ret;
    }

    /**
     * Builds the Tapjoy offer wall from the tablet or phone variant of
     * "tapjoy.offerWallPlacementMapping". When the platform API check fails it returns a
     * DummyAdvertising instead.
     */
    @Nullable
    private IAdvertising createTapjoyOfferWallManager(
        @NonNull final Callable<Activity> activityGetter,
        @NonNull final Map<String, Object> config,
        @Nullable final Map<String, Object> runtimeConfig,
        @Nullable final LoadingScreen loadingScreen,
        final boolean isTablet,
        @Nullable CustomSettings customSettings) {
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }
        final Map<String, Object> placementMappingVariant = ConfigUtil.getConfigMapVariant(
            configSdk(config), "tapjoy.offerWallPlacementMapping", isTablet, null);
        // A missing or empty placement mapping is a configuration error, because the manager would
        // have no placement to show.
        if (Common.isEmpty(placementMappingVariant)) {
            throw new IllegalConfigurationException(
                "Tapjoy does not have offer wall placement mapping.");
        }
        final Map<String,String> placementMapping = Common.mapSSFromConfig(placementMappingVariant);
        // The "*" entry is taken out of the mapping and used as the fallback placement. For
        // example, {"store":"P1","*":"P0"} gives the mapping {"store":"P1"} with the default "P0".
        final String defaultPlacement = placementMapping.remove("*");
        final TapjoyOfferWallManager offerWallManager =
        new TapjoyOfferWallManager(activityGetter, placementMapping, defaultPlacement, loadingScreen);
        // Registers the manager on the connect state created by createTapjoy, so it can follow the
        // connect progress.
        customSettings.tapjoyConnectState.setListener(offerWallManager);
        return offerWallManager;
    }

    /**
     * Future used to report a network turned off by configuration; it is already failed with
     * DisabledException.
     */
    @NonNull
    public static Future<?> disabledFuture() {
        return Futures.failed(new DisabledException());
    }

    /**
     * Builds the working advertising object. It returns a DummyAdvertising when gluAds or the API
     * is disabled, and otherwise returns the AdvertisingImpl wrapped in the proxy chain. Network
     * SDKs and slot handlers are filled in later by the privacy callback, so the returned object
     * starts with an empty handler map.
     */
    private IAdvertising doCreateAdvertising(@NonNull final Callable<Activity> activityGetter,
                                             @NonNull final Map<String, Object> config,
                                             @Nullable final Map<String, Object> runtimeConfig,
                                             final long initializationTime) {
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", Boolean.FALSE);
            return new DummyAdvertising();
        } else if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds", "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }

        // Application context is used for device type, broadcasting and privacy updates, so they
        // do not hold on to the activity.
        final Context context = Common.call(activityGetter).getApplicationContext();
        final boolean isTablet = DeviceUtil.isTablet(context);
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        debugSettings.isToastEnabled =
            ConfigUtil.getBoolean(configSdk(config), "debug.all");
        // The sdk config flag "disabled.callTracking" defaults to false; only an explicit true
        // turns call tracking off in the native bridge.
        if (ConfigUtil.getBoolean(configSdk(config), "disabled.callTracking", false) ) {
            GluAdsNativeBridge.disableCallTracking();
        }

        final CustomSettings customSettings = new CustomSettings();
        // Falls back to a broadcaster that does nothing where GluBroadcastManager reports no
        // support.
        final IBroadcastManger broadcaster =
            GluBroadcastManager.isSupported() ? GluBroadcastManager.getInstance(
                Common.call(activityGetter).getApplicationContext()) :
                DummyBroadcastManger.INSTANCE;
        final AdvertisingImpl advertisingImpl = new AdvertisingImpl(broadcaster, context);
        // With the default of true, no PrivacyStatus is built here and the status stays null. Only
        // an explicit false reads the privacy flags from runtimeConfig.
        final boolean privacyflagsInRTConfig = ConfigUtil.getBoolean(configSdk(config),
            "disabled.privacyFlagsInRTConfig", true);
        ConfigUtil.getBoolean(configSdk(config),
            "disabled.ironSourceAsMediator", false);
        PrivacyStatus privacyStatus = null;
        // Defaults are used when runtimeConfig lacks a key: consent is assumed (true), and gdpr,
        // ccpa, opt-out, under-age and teen all default to false.
        if (!privacyflagsInRTConfig) {
            final boolean gdprApplies = ConfigUtil.getBoolean(runtimeConfig, "gdprApplies", false);
            final boolean hasConsent = ConfigUtil.getBoolean(runtimeConfig, "hasConsent", true);
            final boolean ccpaApplies = ConfigUtil.getBoolean(runtimeConfig, "ccpaApplies", false);
            final boolean ccpaOptOut = ConfigUtil.getBoolean(runtimeConfig, "ccpaOptOut", false);
            final boolean underAgeUser = ConfigUtil.getBoolean(runtimeConfig, "underAgeUser", false);
            final boolean teenUser = ConfigUtil.getBoolean(runtimeConfig, "teen", false);
            final String userid = ConfigUtil.getString(runtimeConfig, "userID", "");
            privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teenUser, userid);
        }

        final LoadingScreen loadingScreen = new LoadingScreen();
        final boolean offerwallLoadingDisabled = ConfigUtil.getBoolean(configSdk(config),
            "disabled.offerWallLoadingIndicator", false);
        // The loading indicator is set up on the UI thread through a FutureTask. A failure is
        // logged and rethrown inside the task, so it never reaches this thread.
        if (!offerwallLoadingDisabled) {
            // Initializes the offer wall loading indicator on the UI thread.
            final FutureTask<?> oneExecutionTask = new FutureTask<>(
                new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            loadingScreen.initialize(activityGetter);
                            return null;
                        } catch (Throwable e) {
                            YLoggers.sdkConfigurationError(
                                log, "offerWall",
                                "l", "gluAds", "e", e);
                            throw e;
                        }
                    }
                });
            Common.runOnUIThread(oneExecutionTask);
        }
        // The in-app message indicator needs the offer wall indicator to be on, so turning off
        // either flag turns it off.
        final boolean iamLoading = !offerwallLoadingDisabled && !ConfigUtil.getBoolean(
            configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);

        final Map<String, Object> components = configComponents(config);
        // Runs with a privacy status from AdvertisingUtil and builds the real slot handlers. It
        // then swaps them into advertisingImpl, rewires listeners and rewires the proxy chain.
        final IAction1<PrivacyStatus> callback = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus status) {
                boolean createIronSource = false;
                // One "ironSource" slot is enough to start both IronSource and Tapjoy and to try
                // every IronSource and Tapjoy slot.
                for (final String componentType : componentTypes()) {
                    if (TextUtils.equals(ConfigUtil.getString(components, componentType), "ironSource")) {
                        createIronSource = true;
                        break;
                    }
                }

                Map<String, IAdvertising> componentHandlers = Common.createMap();

                if (createIronSource) {
                    // The returned futures go into the kill switch; createTapjoy must come before
                    // createOfferWallOrDie because the offer wall reads the connect state it
                    // creates.
                    killSwitch.ironSourceEnabled = EAIronSource.createIronSource(activityGetter,
                        config, debugSettings.isToastEnabled, status, advertisingImpl, true);
                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter,
                        config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, advertisingImpl);
                    final IAdvertising interstitial = createInterstitialOrDie(activityGetter,
                        config, killSwitch, debugSettings, isTablet, customSettings, status);
                    final IAdvertising rewardedInterstitial = createRewardedInterstitialOrDie(activityGetter,
                        config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings, status);
                    final IAdvertising offerWall = createOfferWallOrDie(activityGetter,
                                config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);

                    putIfNotNull(componentHandlers, "interstitial", interstitial);
                    putIfNotNull(componentHandlers, "rewardedInterstitial", rewardedInterstitial);
                    putIfNotNull(componentHandlers, "offerWall", offerWall);
                } else {
                    // Without IronSource, only a Tapjoy offer wall is built. Every network is
                    // first broadcast as "disabled" with a callback that does nothing.
                    if (TextUtils.equals(ConfigUtil.getString(components, "offerWall"), "tapjoy")) {
                        final IAction1<PrivacyStatus> createTapjoyPrivicyCallback = new IAction1<PrivacyStatus>() {
                            @Override
                            public void apply(PrivacyStatus privacyStatus) {
                            }
                        };
                        for (String name: Consts.SDK_ARRAY_AD_NETWORKS) {
                            AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                                context, name, "disabled",
                                createTapjoyPrivicyCallback, advertisingImpl);
                        }
                        killSwitch.tapjoyEnabled = createTapjoy(activityGetter,
                            config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, advertisingImpl);
                        final IAdvertising offerwall = createOfferWallOrDie(activityGetter,
                                    config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
                        putIfNotNull(componentHandlers, "offerWall", offerwall);
                    }
                }
                // Anzu native ads are set up independently of the other slots, when the nativeAd
                // type is "anzu" and "anzu" is not in the disabled map.
                if (!ConfigUtil.getBoolean(configDisabled(config), "anzu") &&
                    TextUtils.equals(ConfigUtil.getString(components, "nativeAd"), "anzu")) {
                    EAAnzu.createAnzu(activityGetter, config, customSettings, debugSettings.isToastEnabled, status, advertisingImpl);
                    final IAdvertising nativeAd =
                        EAAnzu.createNativeAdManager(
                            activityGetter, config, debugSettings.isToastEnabled);
                    putIfNotNull(componentHandlers, "nativeAd", nativeAd);
                }
                // Replaces the empty handler map installed below; the listeners are then rewired
                // so they reach the new handlers.
                advertisingImpl.setComponentHandlers(componentHandlers);

                advertisingImpl.rewireListeners();

                // The proxy list is created once per createAdvertising call and shared between
                // this callback and the end of doCreateAdvertising, so both wire the same proxies.
                if (mProxies == null) {
                    mProxies = createProxies(activityGetter, config, initializationTime);
                }
                wireProxies(advertisingImpl, mProxies);
            }
        };

        // Hands the callback to AdvertisingUtil for each listed ad network with a "disabled"
        // stage; the components get built through this callback.
        for (String name: Consts.SDK_ARRAY_AD_NETWORKS) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(
                context, name, "disabled", callback, advertisingImpl);
        }

        // Installs an empty handler map so advertisingImpl is usable before the privacy callback
        // supplies real handlers.
        final Map<String, IAdvertising> componentHandlers = Common.createMap();
        advertisingImpl.setComponentHandlers(componentHandlers);
        
        YLoggers.sdkConfiguration(log, "gluAds", "handlers", componentHandlers.keySet());

        final String rewardedInterstitialType = ConfigUtil.getString(components, "rewardedInterstitial");
        final Map<String, Object> sdkConfig = configSdk(config);
        // The default rewards are read from the key "<rewardedInterstitialType>.rewards". For
        // example, type "ironSource" reads "ironSource.rewards"; an unset type gives
        // "null.rewards", and a missing key falls back to an empty map.
        final Map<String, Object> defaultRewards = ConfigUtil.getMap(sdkConfig, rewardedInterstitialType + ".rewards", Collections.<String, Object>emptyMap());
        final Map<String, Object> defaultFrequency = ConfigUtil.getMap(sdkConfig, "frequency", Collections.<String, Object>emptyMap());
        final GluEventBus eventBus = eventBus(config);

        // The event handler subscribes to the bus chosen by "csdk.gluAds.disabled.eventBus". Auto
        // rules-tag fetch and impression mapping stay on unless their disabled flags are true.
        final GluAdsEventHandler eventHandler =
            GluAdsEventHandler.subscribe(
                eventBus,
                GluEventBus.GLOBAL_TOKEN,
                advertisingImpl);
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
            eventHandler.enableAutoRulesTagFetchOnShow();
        }
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.xpv2ImpressionMapping", false)) {
            eventHandler.enableImpressionMapping();
        }
        // The onInit runnable reports init with the loading screen only when the in-app indicator
        // is enabled, then requests the reward and rules configs using the defaults read above as
        // JSON.
        advertisingImpl.initialize(
            new Runnable() { // onInit
                @Override
                public void run() {
                    eventHandler.onInit("8.3.1-609be49", iamLoading ? loadingScreen : null);
                    eventHandler.requestRewardConfig(JsonUtil.toJson(defaultRewards));
                    eventHandler.requestRulesConfig(JsonUtil.toJson(defaultFrequency), null);
                }
            },
            new Runnable() { // onDestroy
                @Override
                public void run() {
                    eventHandler.onDestroy();
                }
            },
            eventHandler);

        // Matches the condition that built privacyStatus, so a non-null status is pushed here when
        // the flags came from runtimeConfig.
        if (!privacyflagsInRTConfig) {
            advertisingImpl.internal_updatePrivacyStatus(privacyStatus);
        }

        // The user identifier from runtimeConfig is applied only when this flag is explicitly
        // false and the value exists; by default it is skipped.
        final boolean setUserIdentifierFromConfig = ConfigUtil.getBoolean(config,
            "csdk.gluAds.disabled.setUIDFromRTConf", true);
        final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        if (!setUserIdentifierFromConfig && null != userIdentifier) {
            advertisingImpl.setUserIdentifier(userIdentifier, null);
        }

        final String gemsData = ConfigUtil.getString(runtimeConfig, "gemsData");
        if (null != gemsData) {
            advertisingImpl.internal_setGemsData(gemsData, null);
        }

        // Reuses the proxies if the privacy callback already created them synchronously; otherwise
        // creates them now.
        if (mProxies == null) {
            mProxies = createProxies(activityGetter, config, initializationTime);
        }
        return wireProxies(advertisingImpl, mProxies);
    }

    /**
     * Lets the queue forward to the built object. If building throws, the queue is destroyed
     * before the exception propagates, so calls held by the queue are not left waiting on a
     * delegate that will never come.
     */
    private void doCreateQueuingAdvertising(
        @NonNull final QueuingAdvertising queuingAdvertising,
        @NonNull final Callable<Activity> activityGetter,
        @NonNull final Map<String, Object> config,
        @Nullable final Map<String, Object> runtimeConfig,
         final long initializationTime) {
        try {
            queuingAdvertising.delegateTo(
                doCreateAdvertising(activityGetter, config, runtimeConfig, initializationTime));
        } catch (final RuntimeException e) {
            queuingAdvertising.destroy();
            throw Common.propagate(e);
        }
    }

    /**
     * A true "csdk.gluAds.disabled.eventBus" flag selects the disconnected bus; otherwise the
     * shared bus is used.
     */
    private static GluEventBus eventBus(final Map<String, Object> config) {
        return ConfigUtil.getBoolean(
            config, "csdk.gluAds.disabled.eventBus", false) ?
            GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * Checks two disabled keys: the component name itself and the name joined to the type with its
     * first letter upper-cased. For example, "tapjoy" and "offerWall" check "tapjoy" and
     * "tapjoyOfferWall"; an empty type checks the bare name twice.
     */
    private static boolean isComponentDisabled(
        @NonNull final Map<String, Object> config,
        @NonNull final String componentName,
        @NonNull final String componentType) {
        String disabledKey = new StringBuilder(componentName).append(
            componentType != null && componentType.length() > 0 ?
                new StringBuilder().
                    append(componentType.substring(
                        0, 1).
                        toUpperCase(Locale.US)).
                    append(componentType.substring(1)).toString() : "").
            toString();

        final Map<String, Object> disabled = configDisabled(config);
        return ConfigUtil.getBoolean(disabled, componentName) ||
            ConfigUtil.getBoolean(disabled, disabledKey);
    }

    private static void putIfNotNull(final Map<String, IAdvertising> map,
                                     final String key, final IAdvertising value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Walks the list from last to first, so the first proxy ends up outermost. For [A, B], B wraps
     * the destination, A wraps B, and A is returned; an empty list returns the destination itself.
     */
    private static IAdvertising wireProxies(final IAdvertising destination,
                                            final List<AdvertisingProxy> proxies) {
        IAdvertising ret = destination;
        for (int i = proxies.size() - 1; i >= 0; i--) {
            final AdvertisingProxy proxy = proxies.get(i);
            proxy.init(ret);
            ret = proxy;
        }
        return ret;
    }

    /**
     * Public entry point. It parses the config on the calling thread, so malformed JSON throws
     * here, but it builds the advertising object on a background thread. The returned
     * QueuingAdvertising receives the real object when that thread finishes.
     */
    @NonNull
    public IAdvertising createAdvertising(@NonNull final Callable<Activity> activityGetter,
                                          @NonNull final String jsonConfig,
                                          @Nullable final Map<String, Object> info) {
        YLoggers.sdkVersion(log, "gluAds", "8.3.1-609be49");
        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // Clears the proxy cache so this call's creation makes fresh proxies with its own
        // initializationTime.
        mProxies = null;
        final long initializationTime = System.currentTimeMillis();

        // Shallow copy of the caller's info, so later changes to the caller's map do not affect it
        // (nested values are shared); a null info gives whatever shallowClone returns for null.
        final Map<String, Object> runtimeConfig = Common.shallowClone(info);
        final GluAdsFactory that = this;
        final QueuingAdvertising ret = new QueuingAdvertising();
        // Receives a config from the event bus and builds on a new thread from that config instead
        // of the original. A JSON error there is rethrown on that thread and does not reach the
        // caller.
        final IAction2<String, String> callback =
            new IAction2<String, String>() {
                @Override
                public void apply(final String newJsonConfig, final String newSource) {
                    that.log.d(
                        "CONFIG.RECONFIGURE",
                        "sdk", "gluAds",
                        "source", newSource != null ? newSource.toUpperCase(Locale.US): null);
                    final Thread updater = new Thread() {
                        @Override
                        public void run() {
                            final Map<String, Object> newConfig;
                            try {
                                newConfig = JsonUtil.parseJsonObject(newJsonConfig);

                            } catch (final JSONException e) {
                                throw Common.propagate(e);
                            }
                            that.doCreateQueuingAdvertising(
                                ret, activityGetter, newConfig, runtimeConfig, initializationTime);
                        }
                    };
                    updater.start();
                }
            };

        final Map<String, Object> config;
        final String configString;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
            // Re-serialises the parsed config so the getter handler gets a normalised copy to pass
            // along.
            configString = JsonUtil.toJson(config);
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }

        final boolean configUpdateDisabled =
            ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        // The timeout is given in seconds and converted to whole milliseconds: the default 5.0
        // gives 5000 ms, and 2.5 gives 2500.
        final long configUpdateTimeout =
            (long) (1000 * ConfigUtil.getDouble(
            config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0));

        final GluEventBus eventBus = eventBus(config);
        // With no connected bus, or with config updates disabled, the factory builds from the
        // original config at once on its own thread.
        if (!eventBus.isConnected() || configUpdateDisabled) {
            log.d(
                "CONFIG.RECONFIGURE",
                "sdk", "gluAds",
                "source", "APP-NO-EB");
            final Thread creator = new Thread() {
                @Override
                public void run() {
                    that.doCreateQueuingAdvertising(
                        ret, activityGetter, config, runtimeConfig, initializationTime);
                }
            };
            creator.start();
        } else {
            // Otherwise the factory asks the bus for an updated config within the timeout, and
            // building happens in the callback.
            ConfigGetterEventHandler.subscribe(
                eventBus, GluEventBus.GLOBAL_TOKEN,
                callback,
                configString).requestConfig(configUpdateTimeout);
        }

        // Returned before building finishes; calls on it are queued until
        // doCreateQueuingAdvertising delegates them.
        return ret;
    }

}
