/*
 * Wraps the Helpshift support SDK behind the shared support base class. The constructor reads
 * service config, initializes the SDK, and caches the install config in shared preferences so that
 * the static internal_Install can initialize again later. It also registers an event listener that
 * turns SDK events into listener callbacks and analytics events. The show method picks a chat or
 * FAQ screen and passes it per-call config that merges mConfig (built by setMetadata), call
 * options and privacy rules. Login, logout, breadcrumbs, unread counts and push tokens post tasks
 * to the SDK manager's task queue, and each post is skipped while the SDK reports it is not
 * installed.
 */
package csdk.glucustomersupport.impl;

import supporttasks.HelpshiftDeferredAction;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.c;

import com.helpshift.HelpshiftAuthenticationFailureReason;

import csdk.glucustomersupport.GluCustomerSupportSessionEndedEvent;
import csdk.glucustomersupport.GluCustomerSupportSessionStartedEvent;
import csdk.glucustomersupport.NotificationCountEvent;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;

import supportanalytics.AnalyticsTimingStore;

import eventnames.AnalyticsEventNameBuilder;

import supportui.HelpshiftScreenLauncher;

import supportsdk.HelpshiftActionTask;
import supportsdk.HelpshiftStringActionTask;
import supportsdk.HelpshiftSdk;
import supportsdk.HelpshiftEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import supportcore.HelpshiftSdkManager;

import supportutil.HelpshiftLogUtil;

public class GluHelpshift extends GluImplBase {
    /**
     * Fallback for the csdk.gluCustomerSupport.supportUrl key; show opens the resulting
     * mSupportUrl in a browser instead of SDK screens when mUnsupportedOSVersion is true.
     */
    private static final String DEFAULT_SUPPORT_URL = "https://help.example/";

    /**
     * Static, so it is shared by every instance; when true, show bypasses all SDK screens.
     */
    private static boolean mUnsupportedOSVersion;
    /**
     * Base config that each show call copies and extends; it is empty until setMetadata replaces
     * it wholesale.
     */
    HashMap<String, Object> mConfig = new HashMap<>();
    private String mDefaultShowType;
    private String mPublishID;
    private String mSupportUrl;
    /**
     * Country codes compared case-insensitively with the stored location ISO code in
     * convertOptions; the fallback passed for this key holds only "RU".
     */
    List<Object> countriesThatRequireFullPrivacy;
    private GluHelpShiftActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    /**
     * Inverted from a "disabled" key, so an absent key gives false here and analytics events are
     * sent.
     */
    private boolean sendAnalyticsEvents;
    private boolean mGdprApplies;
    private boolean mCcpaApplies;
    private boolean mUnderAge;
    /**
     * Set only by setConsentFlags; setPushToken does not register a token until this is true.
     */
    private boolean mConsentFlagsSet;
    /**
     * The token reaches the SDK once setConsentFlags has run with underAgeUser false, whichever of
     * the two calls comes last.
     */
    private String pushTokenCopy;
    /**
     * Passed to the unread-count task in queryNotificationCount; it defaults to true when the key
     * is absent.
     */
    private boolean mFetchNotificationCountFromServer;

    /**
     * Steps run in a fixed order: read config, initialize the SDK, set the language, cache the
     * install config, register the event listener, then set up manual lifecycle tracking if it is
     * enabled. An exception from the initialization block is logged and swallowed, so construction
     * still finishes; the language and cache steps after the failing call are skipped.
     */
    public GluHelpshift(Callable<Activity> getActivity,
						Map<String, Object> serviceConfig,
						Map<String, Object> options) {
        super(getActivity, serviceConfig, "HELPSHIFT");

        // Expected to be "chat" or "faq"; show logs any other value for GCC_SHOW_TYPE_DEFAULT and
        // opens nothing.
        mDefaultShowType = ConfigUtil.getString(serviceConfig, "csdk.gluCustomerSupport.helpshift.defaultShowType", "chat");

        String domainName = ConfigUtil.getString(serviceConfig, "csdk.gluCustomerSupport.helpshift.domainName", null);
        String appID = ConfigUtil.getString(serviceConfig, "csdk.gluCustomerSupport.helpshift.appID", null);
        boolean manualLifecycleTracking = ConfigUtil.getBoolean(serviceConfig,
				"csdk.gluCustomerSupport.helpshift.enableManualLifecycleTracking",
				false);
        mFetchNotificationCountFromServer = ConfigUtil.getBoolean(serviceConfig,
				"csdk.gluCustomerSupport.helpshift.fetchNotificationCountFromServer",
				true);
        mSupportUrl = ConfigUtil.getString(serviceConfig, "csdk.gluCustomerSupport.supportUrl", DEFAULT_SUPPORT_URL);

        mGdprApplies = false;
		mCcpaApplies = false;
		mUnderAge = false;

        sendAnalyticsEvents = !ConfigUtil.getBoolean(serviceConfig, "csdk.gluCustomerSupport.disabled.sendAnalyticsEvents", false);
        // Double-brace initialization creates an anonymous ArrayList subclass holding the single
        // entry "RU".
        List<Object> fallbackCountries = new ArrayList<Object>(){{add("RU");}};
        countriesThatRequireFullPrivacy = ConfigUtil.getList(serviceConfig, "csdk.gluCustomerSupport.helpshift.countriesThatRequireFullPrivacy", fallbackCountries);
        try {
            Map<String, Object> hsConfigInstall = getInstallConfig(options, manualLifecycleTracking);
            // The SDK is initialized with the Application context taken from the activity, not the
            // activity itself.
            HelpshiftSdk.initialize(mActivity.getApplication(), appID, domainName, hsConfigInstall);

            String hsLanguage = ConfigUtil.getString(options, "language", null);
            // Only two-character codes such as "en" are applied here; a value like "en-US" is
            // ignored at construction, whereas setLanguageCode passes any value through.
            if (hsLanguage != null && hsLanguage.length() == 2) {
                HelpshiftSdk.setLanguage(hsLanguage);
            }

            // Persisting appID, domain and install config lets internal_Install initialize the SDK
            // from the Application later, before any instance of this class exists.
            internal_cacheConfig(appID, domainName, hsConfigInstall); // do we need to cache it?
        } catch (Exception ex) {
            log("Exception", ex.toString());
        }

        // Routes SDK event names to callbacks or analytics; event names not listed here are
        // dropped without logging.
        final HelpshiftEventListener eventListener = new HelpshiftEventListener() {
            @Override
            public void onEventOccurred(@NonNull String eventName, Map<String, Object> map) {
                switch (eventName) {
                    case "receivedUnreadMessageCount":
                        log("m", "HelpshiftX message count event.");
                        // The unread count comes from the "count" entry and is unboxed to an int
                        // before being passed to onQueryNotificationCount.
                        int countInt = (Integer)map.get("count");
                        NotificationCountEvent countEvent = new NotificationCountEvent(countInt, null);
                        mListener.onQueryNotificationCount(countEvent);
                        break;
                    case "helpshiftSessionEnded":
                        log("m", "HelpshiftX session ended.");
                        sendAnalyticsEvent("SESSION_ENDED", null);
                        GluCustomerSupportSessionEndedEvent endedEvent = new GluCustomerSupportSessionEndedEvent(null);
                        mListener.onHelpshiftSessionEnded(endedEvent);
                        break;
                    case "helpshiftSessionStarted":
                        log("m", "HelpshiftX session started.");
                        sendAnalyticsEvent("SESSION_STARTED", null);
                        GluCustomerSupportSessionStartedEvent startEvent = new GluCustomerSupportSessionStartedEvent(null);
                        mListener.onHelpshiftSessionStarted(startEvent);
                        break;
                    case "conversationStatus":
                        log(map.get("latestIssuePublishId"));
                        // Remembered so that sendAnalyticsEvent attaches it as publishID to every
                        // later event.
                        mPublishID = (String)map.get("latestIssuePublishId");
                        break;
                    case "messageAdd":
                        log(map.get("body"));
                        if (map.get("type").equals("attachment")) {
                            log("m", "user sent an attachment");
                        }
                        sendAnalyticsEvent("MESSAGE_ADD", null);
                        break;
                    case "conversationStart":
                        log(map.get("message"));
                        sendAnalyticsEvent("CONVERSATION_START", null);
                        break;
                    case "conversationEnd":
                        sendAnalyticsEvent("CONVERSATION_ENDED", null);
                        break;
                    case "conversationRejected":
                        log("m", "Conversation rejected.");
                        sendAnalyticsEvent("CONVERSATION_REJECTED", null);
                        break;
                    case "conversationReopened":
                        log("m", "Conversation reopened.");
                        sendAnalyticsEvent("CONVERSATION_REOPENED", null);
                        break;
                    case "conversationResolved":
                        log("m", "Conversation resolved.");
                        sendAnalyticsEvent("CONVERSATION_RESOLVED", null);
                        break;
                    case "csatSubmit":
                        log(map.get("rating"));
                        log(map.get("additionalFeedback"));

                        // Only the rating is forwarded to analytics; the additional feedback is
                        // logged but not sent.
                        Map sendMap = GluUtil.createMap();
                        sendMap.put("rating", map.get("rating"));
                        sendAnalyticsEvent("CSAT_SUBMIT", sendMap);
                        break;
                    case "widgetToggle":
                        log(map.get("visible"));
                        break;
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) { }
        };

        // Register the events listener on the SDK's task queue
        if (HelpshiftSdkManager.isSdkInstalled()) {
            HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
            HelpshiftLogUtil.debug("Helpshift", "setHelpshiftEventsListener() is called: " + eventListener, null);
            // The listener is registered through a queued task built with the code 16, the manager
            // and the listener. When the SDK is not installed nothing is posted, so no events ever
            // reach this listener.
            manager.taskQueue.post(new com.mbridge.msdk.config.dynamic.utils.image.e(16, manager, eventListener));
        }

        // With manual tracking, one foreground signal is posted right away during construction,
        // and afterwards the callbacks object relays resume and pause events.
        if (manualLifecycleTracking) {
            // 21 = app foreground, 20 = app background
            if (HelpshiftSdkManager.isSdkInstalled()) {
                HelpshiftLogUtil.debug("Helpshift", "onAppForeground() is called for Manual App lifecycle tracking", null);
                HelpshiftSdkManager.instance.taskQueue.post(new HelpshiftDeferredAction(21));
            }

            // Only the two application event names below trigger a signal; any other event is only
            // logged.
            mActivityLifeCycleCallbacks = new GluHelpShiftActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
                @Override
                public void apply(String event, Activity activity) {
                    log("ACTIVITY", "event", event, "activity", activity);
                    if ("onApplicationResumed".equals(event)) {
                        if (HelpshiftSdkManager.isSdkInstalled()) {
                            HelpshiftLogUtil.debug("Helpshift", "onAppForeground() is called for Manual App lifecycle tracking", null);
                            HelpshiftSdkManager.instance.taskQueue.post(new HelpshiftDeferredAction(21));
                        }
                    } else if ("onApplicationPaused".equals(event)) {
                        if (HelpshiftSdkManager.isSdkInstalled()) {
                            HelpshiftLogUtil.debug("Helpshift", "onAppBackground() is called for Manual App lifecycle tracking", null);
                            HelpshiftSdkManager.instance.taskQueue.post(new HelpshiftDeferredAction(20));
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the action with code 0 on the task queue, matching the "Clearing Breadcrumbs" debug
     * message, and does nothing when the SDK is not installed.
     */
    private void clearUserActions() {
        log("m", "clearUserActions");
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftLogUtil.debug("Helpshift", "Clearing Breadcrumbs", null);
        HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
        manager.taskQueue.post(new HelpshiftActionTask(manager, 0));
    }

    /**
     * Builds per-call config by copying mConfig, applying supported options, then forcing full
     * privacy for under-age users or listed countries. For example, options {fullPrivacy: false}
     * with a stored location of "ru" and a list of ["RU"] still end with fullPrivacy true. Because
     * forcing happens last, options can only turn privacy on, never turn it off past that rule.
     */
    private Map<String, Object> convertOptions(Map<String, Object> options) {
        // The HashMap copy is shallow: top-level keys added per call leave mConfig unchanged, but
        // nested maps are shared with it.
        Map<String, Object> hsConfig = new HashMap<>(mConfig);

        if (options != null) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                Boolean boolVal = toBoolean(entry.getValue());

                switch (entry.getKey()) {
                    case "fullPrivacy":
                    case "enableFullPrivacy":
                        // A null value or a value toBoolean cannot convert is stored as false, and
                        // both key spellings write the same "fullPrivacy" key.
                        hsConfig.put("fullPrivacy", boolVal != null && boolVal);
                        break;
                    default:
                        log("Option is not supported:", entry.getKey());
                }
            }
        }

        boolean applyFullPrivacy = false;

        // Any exception during the lookup, such as a list entry that is not a String, leaves
        // privacy unforced rather than failing the call.
        try {
            String countryCode = StringStore.get(StringStore.Key.LOCATION_ISO_CODE);
            if (countryCode != null) {
                countryCode = countryCode.toLowerCase();

                for (int i = 0; i < countriesThatRequireFullPrivacy.size(); i++) {
                    if (((String)countriesThatRequireFullPrivacy.get(i)).compareToIgnoreCase(countryCode) == 0) {
                        applyFullPrivacy = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            applyFullPrivacy = false;
        }

        if (mUnderAge || applyFullPrivacy) {
            hsConfig.put("fullPrivacy", true);
        }

        return hsConfig;
    }

    /**
     * Maps caller option keys to SDK install keys and ignores unknown keys without logging them.
     * The boolean flags default to true when the value cannot be converted, so {isForChina: null}
     * stores true. screenOrientation defaults to 0, and resource names are resolved with
     * getIdentifier, which returns 0 when no resource of that name exists.
     */
    private Map<String, Object> getInstallConfig(Map<String, Object> options, boolean manualLifecycleTracking) {
        Map<String, Object> result = new HashMap<>();

        if (options != null) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                Object value = entry.getValue();
                Boolean boolValue = toBoolean(value);
                Integer intValue = toInteger(value);

                switch (entry.getKey()) {
                    case "isForChina":
                        result.put("isForChina", boolValue == null || boolValue);
                        break;
                    case "supportNotificationChannelId":
                        result.put("notificationChannelId", value);
                        break;
                    case "enableInAppNotification":
                        result.put("enableInAppNotification", boolValue == null || boolValue);
                        break;
                    case "enableLogging":
                        result.put("enableLogging", boolValue == null || boolValue);
                        break;
                    case "screenOrientation":
                        result.put("screenOrientation", intValue == null ? 0 : intValue);
                        break;
                    case "notificationSound":
                        result.put(
                                "notificationSoundId",
                                mActivity.getResources().getIdentifier(toString(value), "raw", mActivity.getPackageName()));
                        break;
                    case "notificationIcon":
                        result.put(
                                "notificationIcon",
                                mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName()));
                        break;
                    case "largeNotificationIcon":
                        result.put(
                                "notificationLargeIcon",
                                mActivity.getResources().getIdentifier(toString(value), "drawable", mActivity.getPackageName()));
                        break;
                }
            }
        }

        // enableLogging falls back to the debug flag only when options is non-null; null options
        // leave the key out entirely.
        if (options != null && !options.containsKey("enableLogging")) {
            result.put("enableLogging", mIsDebug);
        }

        if (manualLifecycleTracking) {
            result.put("manualLifecycleTracking", true);
        }

        return result;
    }

    /**
     * Static entry point that runs only when no SDK is installed yet. The empty-string defaults
     * mean nothing happens until internal_cacheConfig has stored all three values, and any failure
     * during initialization is swallowed.
     */
    public static void internal_Install(Application app) {
        if (app == null || HelpshiftSdkManager.isSdkInstalled()) return;

        SharedPreferences shared = app.getSharedPreferences("hs_shared", Context.MODE_PRIVATE);
        String appID = shared.getString("hs_appID", "");
        String domainName = shared.getString("hs_domainName", "");
        String configStr = shared.getString("hs_config", "");

        if (appID.length() > 0 && domainName.length() > 0 && configStr.length() > 0) {
            Map<String, Object> config = JsonUtil.toMap(configStr);

            try {
                HelpshiftSdk.initialize(app, appID, domainName, config);
            } catch (Exception ignored) { }
        }
    }

    /**
     * apply() writes asynchronously. A null appID or domainName makes putString remove that key,
     * so internal_Install later reads an empty string and skips initialization.
     */
    private void internal_cacheConfig(String appID, String domainName, Map<String, Object> hsConfig) {
        SharedPreferences.Editor editor = mActivity.getApplication().getSharedPreferences("hs_shared", Context.MODE_PRIVATE).edit();

        editor.putString("hs_appID", appID);
        editor.putString("hs_domainName", domainName);
        editor.putString("hs_config", JsonUtil.toJson(hsConfig));
        editor.apply();
    }


    /**
     * Blank action strings are logged but not posted; other strings are queued with action code 2
     * as a breadcrumb.
     */
    private void logUserAction(String type) {
        log("logUserAction", type);
        if (HelpshiftSdkManager.isSdkInstalled()) {
            HelpshiftLogUtil.debug("Helpshift", "leaveBreadCrumb() is called with action: " + type, null);
            if (!HelpshiftLogUtil.isBlank(type)) {
                HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
                manager.taskQueue.post(new HelpshiftStringActionTask(manager, type, 2));
            }
        }
    }

    /**
     * convertOptions runs before the install check, so unsupported options are still logged when
     * the SDK is absent. An "api" timestamp is recorded in AnalyticsTimingStore just before the
     * screen opens.
     */
    private void showConversation(Map<String, Object> options) {
        log("m", "showConversation");
        Map<String, Object> hsConfig = convertOptions(options);
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        AnalyticsTimingStore.timestamps.put("api", System.currentTimeMillis());
        HelpshiftScreenLauncher.showConversation(mActivity, hsConfig, false);
    }

    /**
     * Shares the show* pattern: build config first, return when the SDK is absent, then open the
     * screen for the given section ID.
     */
    private void showFAQSection(String sectionPublishId, Map<String, Object> options) {
        log("m", "showFAQSection", "section", sectionPublishId);
        Map<String, Object> hsConfig = convertOptions(options);
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftScreenLauncher.showFAQSection(sectionPublishId, mActivity, false, hsConfig);
    }

    /**
     * Opens the full FAQ list with the same config building and install check as the other show
     * helpers.
     */
    private void showFAQs(Map<String, Object> options) {
        log("m", "showFAQs");
        Map<String, Object> hsConfig = convertOptions(options);
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftScreenLauncher.showFAQs(mActivity, hsConfig, false);
    }

    /**
     * Opens one FAQ by its publish ID, following the same build-then-check order as the other show
     * helpers.
     */
    private void showSingleFAQ(String faqPublishID, Map<String, Object> options) {
        log("m", "showSingleFAQ", "faq", faqPublishID);
        Map<String, Object> hsConfig = convertOptions(options);
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftScreenLauncher.showSingleFAQ(faqPublishID, mActivity, false, hsConfig);
    }

    /* public methods */

    @Override
    public void destroy() {
        // The callbacks object exists only when manual lifecycle tracking was enabled in the
        // constructor.
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    @Override
    public void login(Map<String, Object> info) {
        // info must be non-null, and the user ID must be non-empty; name and email are optional.
        String id = toString(info.get("GCC_LOGIN_INFO_USERID"));
        String name = toString(info.get("GCC_LOGIN_INFO_NAME"));
        String email = toString(info.get("GCC_LOGIN_INFO_EMAIL"));

        GluUtil.require(!TextUtils.isEmpty(id), "userID can't be null or empty.");

        id = id.trim();

        // For example, an 800-character ID keeps its first 750 characters; names are cut the same
        // way at 255.
        if (id.length() > 750) {
            id = id.substring(0, 750);
            log("m", "userID is too long, truncated to 750 chars");
        }

        // The user ID is stored before any SDK check, so setMetadata still adds customer_id even
        // when the SDK login below is skipped.
        mUserID = id;

        if (name != null) {
            name = name.trim();

            if (name.length() > 255) {
                name = name.substring(0, 255);
                log("m", "userName is too long, truncated to 255 chars");
            }
        }

        if (email != null) {
            email = email.trim();
        }

        mUserName = name;
        mUserEmail = email;

        // Only non-empty fields are added, so the SDK never receives empty user values.
        Map userMap = new HashMap();
        if (mUserID != null && !TextUtils.isEmpty(mUserID)) {
            userMap.put("userId", mUserID);
        }
        if (mUserEmail != null && !TextUtils.isEmpty(mUserEmail)) {
            userMap.put("userEmail", mUserEmail);
        }
        if (mUserName != null && !TextUtils.isEmpty(mUserName)) {
            userMap.put("userName", mUserName);
        }

        if (userMap.size() > 0) {
            if (!HelpshiftLogUtil.isEmptyMap(userMap) && HelpshiftSdkManager.isSdkInstalled()) {
                HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
                // A login already in flight causes this call to be dropped without a retry.
                if (manager.loginState.loginInProgress.get()) {
                    HelpshiftLogUtil.debug("Helpshift", "login call already in progress", null);
                    return;
                }
                HashMap loginData = new HashMap(userMap);
                if (!HelpshiftLogUtil.isValidLoginIdentity((String) loginData.get("userId"), (String) loginData.get("userEmail"))) {
                    HelpshiftLogUtil.error("Helpshift", "userId/userEmail validation failed, skipping login.", null);
                    return;
                }
                HelpshiftLogUtil.prepareLoginData(loginData);
                HelpshiftLogUtil.debug("Helpshift", "Logging in the user: " + loginData, null);
                // Queues the login task with code 17, the manager and the prepared login data.
                manager.taskQueue.post(new com.mbridge.msdk.config.dynamic.utils.image.e(17, manager, loginData));
            }
        } else {
            log("m", "HelpShift login called with no data, ignoring.");
        }
    }

    @Override
    public void logout() {
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftLogUtil.debug("Helpshift", "Logging out the user", null);
        HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
        // Posts action code 1, matching the "Logging out the user" message.
        manager.taskQueue.post(new HelpshiftActionTask(manager, 1));
    }

    @Override
    public void queryNotificationCount() {
        log("m", "queryNotificationCount");
        if (!HelpshiftSdkManager.isSdkInstalled()) {
            return;
        }
        HelpshiftLogUtil.debug("Helpshift",
                "requestUnreadMessageCount is called with shouldFetchFromServer = " + mFetchNotificationCountFromServer,
                null);
        HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
        // The count is not returned here: it arrives later through the
        // "receivedUnreadMessageCount" event, which calls onQueryNotificationCount.
        manager.taskQueue.post(new c(mFetchNotificationCountFromServer, manager, 4));
    }

    /**
     * Prefixes the name with "C_" through the name builder and sends it only when analytics are
     * enabled. A caller-supplied map is changed in place. For example, after a conversationStatus
     * event with publish ID "123", sendAnalyticsEvent("SESSION_ENDED", null) sends {publishID:
     * "123", tier: tier}.
     */
    public void sendAnalyticsEvent(String eventName, Map<String, Object> data) {
        if (sendAnalyticsEvents) {
            Map analyticsData = data != null ? data : new HashMap();
            String standardEvent = AnalyticsEventNameBuilder.build("C_", eventName);
            // Empty IDs and the "NOT_AVAILABLE" marker are left out rather than sent as a
            // publishID.
            if (mPublishID != null && mPublishID.length() > 0 && !mPublishID.equals("NOT_AVAILABLE")) {
                analyticsData.put("publishID", mPublishID);
            }

            analyticsData.put("tier", tier);

            mEventHandler.sendAnalyticsEvent(standardEvent, analyticsData);
        }
    }

    @Override
    public void setConsentFlags(Map<String, ?> flags) {
        // Flags missing from the map count as false, and each call overwrites all three.
        mGdprApplies = ConfigUtil.getBoolean(flags, "gdprApplies", false);
        mCcpaApplies = ConfigUtil.getBoolean(flags, "ccpaApplies", false);

        mUnderAge = ConfigUtil.getBoolean(flags, "underAgeUser", false);
        mConsentFlagsSet = true;
        // Registers a token that arrived earlier through setPushToken, using string action code 1,
        // the same path setPushToken uses.
        if (!mUnderAge) {
            if (pushTokenCopy != null) {
                this.log("m", "setConsentFlags");
                if (HelpshiftSdkManager.isSdkInstalled()) {
                    HelpshiftLogUtil.debug("Helpshift", "Registering push token, token is empty?- " + HelpshiftLogUtil.isBlank(pushTokenCopy), null);
                    HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
                    manager.taskQueue.post(new HelpshiftStringActionTask(manager, pushTokenCopy, 1));
                }
            }
        }
    }

    @Override
    public void setLanguageCode(String languageCode) {
        log("m", "setLanguageCode", "code", languageCode);
        // Passes the code straight to the SDK with no length or install check, unlike the
        // constructor.
        HelpshiftSdk.setLanguage(languageCode);
    }

    @Override
    public void setMetadata(Map<String, Object> options,
                            List<Object> tags,
                            Map<String, Object> customIssueFields) {
        log("setMetadata", options, "tags", tags);
        // The pair's first element is treated as the options map and its second as a Set of tags.
        Pair optionsAndTags = getMetadata(options, tags);
        // Convert to HS specific structure

        Map hsCustomIssues = new HashMap();
        if (customIssueFields != null) {
            hsCustomIssues.putAll(customIssueFields);
        }

        if (mUserID != null && mUserID.length() > 0) {
            // A caller-supplied customer_id wins; otherwise a single-line field holding the
            // logged-in user ID is added.
            if (!hsCustomIssues.containsKey("customer_id")) {
				// Put the user id into the custom issue fields
				Map customerIdItem = com.explorestack.protobuf.adcom.a_2.o("type", "singleline");
				customerIdItem.put("value", mUserID);
				hsCustomIssues.put("customer_id", customerIdItem);
			}
        }

        Map optionsTmp = (Map) optionsAndTags.first;
        // The consent values are copied as the strings "true" or "false" at call time; a later
        // setConsentFlags call shows up only after setMetadata runs again.
        optionsTmp.put("gdpr_applies", mGdprApplies ? "true" : "false");
        optionsTmp.put("ccpa_applies", mCcpaApplies ? "true" : "false");

        // Replaces the whole base config, so keys from an earlier call disappear; convertOptions
        // copies this map for each show call.
        mConfig = new HashMap<>();
        mConfig.put("customMetadata", optionsTmp); // first
        mConfig.put("tags", ((Set) optionsAndTags.second).toArray()); // second
        if (hsCustomIssues.size() > 0) {
            mConfig.put("customIssueFields", hsCustomIssues);
        }
    }

    @Override
    public void setPushToken(String pushToken) {
        // The token is kept even when it is not registered yet, so that setConsentFlags can
        // register it later.
        this.pushTokenCopy = pushToken;
        this.log("m", "setPushToken");
        // Registration needs consent flags already set, a user who is not under age, a non-null
        // token and an installed SDK; if any of these fails, the token waits for setConsentFlags.
        if (mConsentFlagsSet && !mUnderAge && pushToken != null && HelpshiftSdkManager.isSdkInstalled()) {
            HelpshiftSdkManager manager = HelpshiftSdkManager.instance;
            manager.taskQueue.post(new HelpshiftStringActionTask(manager, pushToken, 1));
        }
    }

    @Override
    public void show(String viewType, Map<String, Object> options) {
        // The fallback starts the browser on the UI thread, and failures there are only logged.
        if (mUnsupportedOSVersion) {
            GluUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        log("m", "show - Helpshift not supported for this OS version, trying to open support url!");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSupportUrl));
                        mActivity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        log("m", "show() Exception - No Activity found to handle browser intent.");
                    } catch (Exception ex) {
                        log("show() Exception", ex.toString());
                    }
                }
            });
            return;
        }

        switch (viewType) {
            case "GCC_SHOW_TYPE_CHAT":
                showConversation(options);
                break;
            case "GCC_SHOW_TYPE_FAQ":
                // A single FAQ ID takes precedence over a section ID; with neither, the full FAQ
                // list opens.
                if (options != null && options.containsKey("GCC_SHOW_OPTION_FAQ_ID")) {
                    showSingleFAQ(toString(options.get("GCC_SHOW_OPTION_FAQ_ID")), options);
                } else if (options != null && options.containsKey("GCC_SHOW_OPTION_FAQ_SECTION")) {
                    showFAQSection(toString(options.get("GCC_SHOW_OPTION_FAQ_SECTION")), options);
                } else {
                    showFAQs(options);
                }
                break;
            case "GCC_SHOW_TYPE_DEFAULT":
                // Recurses once with the mapped show type, so the default goes through the same
                // path as an explicit request.
                if (mDefaultShowType.equals("chat")) {
                    show("GCC_SHOW_TYPE_CHAT", options);
                } else if (mDefaultShowType.equals("faq")) {
                    show("GCC_SHOW_TYPE_FAQ", options);
                } else {
                    log("Unsupported default type", mDefaultShowType);
                }
                break;
            default:
                log("Unsupported type", viewType);
                break;
        }
    }
}
