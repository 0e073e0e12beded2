/*
 * Forwards analytics events, an ad-personalization flag and a revid to Firebase Analytics, gated
 * by config switches and an under-age flag. initialize reads those switches from the config map
 * and either relies on setup done elsewhere (skipInit) or reads app ID, API key and related
 * settings from config. It then obtains the FirebaseAnalytics instance and replays any calls made
 * before it ran. Until then, logEvent and allowPersonalizedAds queue IAction objects under the
 * object's monitor, and flushCachedQueue drains them in order. When Firebase is enabled, the FCM
 * registration token is requested last and handed to the IAnalyticsCallback.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b6.f;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import f2.g;
import f2.i_2;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class GluFirebase {

    /**
     * Joined with a suffix to form the Firebase-specific config keys, e.g. "skipInit" becomes
     * csdk.gluAnalytics.firebase.skipInit.
     */
    final static private String FIREBASE_PATH_PREFIX = "csdk.gluAnalytics.firebase.";

    private final YLogger mLog = YLogger.create(getClass());
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set once near the end of initialize, just before the queue is flushed; while it is false,
     * the public calls queue their work instead of running it.
     */
    private boolean mFirebaseInitialized;
    private boolean mFirebaseEnabled;
    /**
     * With the default config this is true, so internal_logEvent drops every "trackRevenue" event.
     */
    private boolean mDisableTrackRevenue;
    private boolean mSendRevID;
    /**
     * Holds calls made before initialize, in arrival order; every access is made while holding
     * this object's monitor.
     */
    private final Queue<IAction> mQueue;
    private boolean mUnderAgeUser;
    private IAnalyticsCallback mAnalyticsCallback;
    private Context mContext;

    /**
     * Static, so it is shared by all instances; it is set only after configuration from config
     * succeeds, so a failed attempt can be retried by a later initialize.
     */
    private static boolean FIRAppHasBeenConfigured = false;

    public GluFirebase(Context context) {
        mContext = context;
        mFirebaseInitialized = false;
        mFirebaseEnabled = false;
        mDisableTrackRevenue = false;
        mUnderAgeUser = false;
        mQueue = new ArrayDeque<IAction>();
    }

    /**
     * Asynchronous: the token arrives through the Task listener, which passes it to
     * mAnalyticsCallback.setPushToken, or only logs when the task fails. It relies on initialize
     * having stored the callback first. An exception thrown while starting the request is caught
     * and logged.
     */
    private void fetchDeviceToken() {

        try {
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(g.c());
            }

            // request the FCM registration token on the messaging executor
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            messaging.f.execute(new f(24, messaging, source));

            source.getTask().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        mLog.i("FirebaseApp", "Fetching FCM registration token failed", task.getException().getMessage());
                        return;
                    }

                    String token = task.getResult();
                    mAnalyticsCallback.setPushToken(token);
                }
            });
        } catch (Exception e) {
            mLog.i("FirebaseApp", "Throwable", e.getMessage());
        }
    }

    /**
     * Each action runs with the monitor released. The head is only peeked while it runs and is
     * polled at the start of the next round. Example with queue [A, B]: round 1 runs A, round 2
     * polls A and runs B, round 3 polls B, finds the queue empty and stops.
     */
    private void flushCachedQueue() {
        // flush cached events in queue
        boolean first = true;
        while (true) {
            IAction task;
            synchronized (this) {
                if (!first) {
                    mQueue.poll();
                }

                if (mQueue.isEmpty()) {
                    break;
                }

                task = mQueue.peek();
            }
            task.apply();
            first = false;
        }
    }

    /**
     * Copies extras into a Bundle, keeping only String, Long, Double and Boolean values; any other
     * type, an Integer or a null value for instance, is logged and dropped. internal_logEvent
     * passes the event name as skipKey, so an extra keyed like the event itself is left out. Null
     * extras give an empty Bundle.
     */
    private Bundle getEventExtrasSkipKey(Map<String, Object> extras, String skipKey) {
        Bundle eventExtras = new Bundle();
        if (extras != null) {
            for (Map.Entry<String, Object> ent : extras.entrySet()) {
                String key = ent.getKey();
                if (skipKey.equals(key))
                    continue;

                Object value = ent.getValue();
                if (value instanceof String) {
                    eventExtras.putString(key, (String) value);
                } else if (value instanceof Long) {
                    eventExtras.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    eventExtras.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    eventExtras.putBoolean(key, (Boolean) value);
                } else {
                    mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
                }
            }
        }

        return eventExtras;
    }

    /**
     * Before initialize, the call is queued and replayed by flushCachedQueue in order with queued
     * events.
     */
    public void allowPersonalizedAds(final boolean allowed) {
        if (mFirebaseInitialized) {
            this.internal_allowPersonalizedAds(allowed);
        } else {
            synchronized (this) {
                mQueue.add(new IAction() {
                    @Override
                    public void apply() {
                        internal_allowPersonalizedAds(allowed);
                    }
                });
            }
        }
    }

    /**
     * Missing keys fall back to Firebase enabled, skipInit true, trackRevenue dropped and revid
     * sent. The order of steps matters: the switches are read first, then setup, then the
     * analytics instance, then the flag and the queue flush, and the token request last.
     */
    public void initialize(@Nullable Map<String, Object> config, IAnalyticsCallback revIDCallback) {
        mAnalyticsCallback = revIDCallback;
        final String TAG = "FirebaseApp";

        mFirebaseEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.firebase"
                , false);
        mLog.i(TAG, "Enabled", mFirebaseEnabled);

        boolean skipInit = ConfigUtil.getBoolean(config,
                FIREBASE_PATH_PREFIX.concat("skipInit"), true);
        mDisableTrackRevenue = ConfigUtil.getBoolean(config,
                FIREBASE_PATH_PREFIX.concat("disableTrackRevenueEvent"), true);
        mSendRevID = ConfigUtil.getBoolean(config,
                FIREBASE_PATH_PREFIX.concat("sendRevID"), true);

        /*
         * Attempt to use what Firebase has initialized. Will throw in case none.
         */
        if ( mFirebaseEnabled && skipInit ) {
            try
            {
                g firebaseApp = g.c();
                firebaseApp.a();
                mLog.i(TAG, "initializeApp", firebaseApp.b, "m","Firebase initialized outside GluAnalytics SDK");
            }
            catch (Throwable t)
            {
                mLog.i(TAG, "Throwable", t.getMessage() );
            }
        }

        //Toggling mFirebaseEnabled will disable firebase initialization.
        if (mFirebaseEnabled && !FIRAppHasBeenConfigured && !skipInit)
        {
            try
            {
                // checkNotEmpty throws when the app ID or API key is missing or empty; the catch
                // below logs it, and FIRAppHasBeenConfigured stays false.
                String applicationId = Preconditions.checkNotEmpty(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("googleAppID"), null),
                        "ApplicationId must be set.");
                String apiKey = Preconditions.checkNotEmpty(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("APIKey"), null),
                        "ApiKey must be set.");
                String databaseUrl = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("databaseURL"), null);
                String storageBucket = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("storageBucket"), null);
                String gcmSenderId = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("GCMSenderID"), null);
                String projectId = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX.concat("projectID"), null);

                i_2 options = new i_2(applicationId, apiKey, databaseUrl, /* GaTrackingId */ null,
                        gcmSenderId, storageBucket, projectId);

                g.g(mContext, options);
                // Set right after configuration succeeds, so later initialize calls skip this
                // block.
                FIRAppHasBeenConfigured = true;

                g firebaseApp = g.c();
                firebaseApp.a();
                mLog.i(TAG, "initializeApp", firebaseApp.b);
            }
            catch (Throwable t)
            {
                mLog.i(TAG, "Throwable", t.getMessage() );
            }
        }

        // This runs even when Firebase is disabled. On failure mFirebaseAnalytics stays null,
        // which internal_SetRevID, internal_allowPersonalizedAds and internal_logEvent check
        // before use.
        try {
            g.c();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        } catch (Throwable t) {
            mLog.i(TAG, "Throwable", t.getMessage());
        }

        // Set even when Firebase is disabled or setup failed, so later calls never queue; the
        // internal_ methods then return early instead.
        mFirebaseInitialized = true;

        flushCachedQueue();

        if (mFirebaseEnabled)
            fetchDeviceToken();
    }

    //When the user is under age, we need to clear the revid.
    public void internal_SetRevID(String revid){
        if (!mFirebaseEnabled || !mSendRevID || mFirebaseAnalytics == null){
            return;
        }

        if (!mUnderAgeUser){
            mFirebaseAnalytics.a.zzo(revid);
            mLog.i("internalsetrevid", "revid", revid);
        }else{
            mFirebaseAnalytics.a.zzo("");
        }
    }

    public void internal_allowPersonalizedAds(boolean allowed) {
        if (!mFirebaseEnabled || mFirebaseAnalytics == null)
            return;

        // The flag is sent as the string "true" or "false" under the user property name
        // allow_personalized_ads.
        String status = allowed ? "true" : "false";
        mFirebaseAnalytics.a.zzk(null, "allow_personalized_ads", status, false);
        mLog.i("allowPersonalizedAds", "state", status);
    }

    public void internal_logEvent(String eventName, Map<String, Object> extra) {

        if (!mFirebaseEnabled || mFirebaseAnalytics == null || mUnderAgeUser)
            return;

        // The match is exact and case-sensitive.
        if (mDisableTrackRevenue && eventName.equals("trackRevenue"))
        {
            return;
        }

        Bundle eventExtras = getEventExtrasSkipKey(extra, eventName);
        mFirebaseAnalytics.a.zzh(eventName, eventExtras);
    }

    /**
     * A queued event keeps the map returned by CollectionUtil.shallowClone rather than the
     * caller's map. The second check under the monitor keeps an event from being queued after the
     * flush has already finished.
     */
    public void logEvent(final String eventName, Map<String, Object> extra) {
        if (mFirebaseInitialized) {
            internal_logEvent(eventName, extra);
        } else {
            synchronized (this) {
                // initialize() may have set the flag and flushed the queue since the check above.
                if (mFirebaseInitialized) {
                    internal_logEvent(eventName, extra);
                    return;
                }
                final Map<String, Object> eventExtras = CollectionUtil.shallowClone(extra);
                mQueue.add(new IAction() {
                    @Override
                    public void apply() {
                        internal_logEvent(eventName, eventExtras);
                    }
                });
            }
        }
    }

    //Call this to notify this class that the user is under-age.
    //Under age users should not send a revid and no events are logged for them.
    public void updateUnderAgeUserStatus(boolean isUnderAgeUser){
        // Read when each revid or event is processed, so it also applies to queued calls that have
        // not yet run.
        mUnderAgeUser = isUnderAgeUser;
    }
}
