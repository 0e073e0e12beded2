/*
 * Posts a JSON record to a cache endpoint from one background thread, with throttling. The record
 * holds `s`, game name, uid, rev id, session id and the bundle id. `putData` queues a send, and a
 * task that repeats every minute resends the last accepted values. A send is skipped until the
 * timeout has elapsed since the last successful one, and any change in the values resets that
 * wait.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CacheService {

    private final YLogger mLog = YLogger.create(getClass());

    /**
     * The last accepted values. They are read and written only by tasks on the single-thread
     * executor, so no synchronization is used.
     */
    private String mLastS;
    private String mLastGameName;
    private String mLastUid;
    private String mLastRevId;
    private String mLastSessId;

    private ScheduledExecutorService mExecutor;
    private String mBundleId;
    private URL mUrl;
    /**
     * Elapsed-realtime seconds of the last successful send. The value -1 means none yet, or reset
     * by changed values, so the next send always goes out.
     */
    private long mLastSentTime;
    private Map<String, String> mHeaders;
    private long mCacheServiceTimeout;


    public CacheService(String bundleId, String urlString, long cacheServiceTimeout) {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mBundleId = bundleId;
        try {
            mUrl = new URL(urlString);
        } catch (Exception e) {
            mLog.i("CacheService", "URL", e.getMessage());
        }
        mHeaders = CollectionUtil.createMap();
        mHeaders.put("Content-Type", "application/json");
        mLastSentTime = -1;
        mCacheServiceTimeout = cacheServiceTimeout;
        // Starts the repeating task at construction. It runs until `destroy`.
        scheduleUpdate();
    }

    public void destroy() {
        // Cancels the repeating task and interrupts a running one. A later `putData` makes
        // `execute` throw, and that exception is caught and logged.
        mExecutor.shutdownNow();
    }

    /**
     * Only queues the work, so the caller never blocks on the network. The `res` argument is not
     * forwarded.
     */
    public void putData(final String s, final String gameName, final String uid, final String revId, final String sessId,
                        final String res) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    doPutData(s, gameName, uid, revId, sessId);
                }
            });
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void doPutData(String s, String gameName, String uid, String revId, String sessId) {
        // Any empty value drops the request. Repeating ticks before the first valid `putData` land
        // here too, because the stored fields start as null.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(gameName)
                || TextUtils.isEmpty(uid) || TextUtils.isEmpty(revId)
                || TextUtils.isEmpty(sessId)) {
            mLog.i("CacheService", "Ignore",
                    "s=" + s + ", game_name=" + gameName +
                            ", uid=" + uid + ", rev_id=" + revId +
                            ", sess_id=" + sessId + ", bundle_id="+ mBundleId);
            return;
        }

        // a changed value resets the send throttle
        if (!s.equals(mLastS) || !gameName.equals(mLastGameName) || !uid.equals(mLastUid) ||
                !revId.equals(mLastRevId) ||!sessId.equals(mLastSessId)) {
            // Storing the new values and setting the sent time to -1 makes the send below go out
            // at once.
            mLastS = s;
            mLastGameName = gameName;
            mLastUid = uid;
            mLastRevId = revId;
            mLastSessId = sessId;
            mLastSentTime = -1;
        }

        // Unchanged values still pass through the throttle in `sendPutRequset`.
        sendPutRequset(s, gameName, uid, revId, sessId);
    }

    private void scheduleUpdate() {
        try {
            // First run one minute after construction, then once a minute.
            mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    doPutData(mLastS, mLastGameName, mLastUid, mLastRevId, mLastSessId);
                }
            }, 1, 1, TimeUnit.MINUTES);
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void sendPutRequset(String s, String gameName, String uid, String revId, String sessId) {
        long timeNow = SystemClock.elapsedRealtime() / 1000;

        // With a timeout of 1500 and a last send at second 100, a tick at second 1000 is skipped
        // because 900 < 1500. A tick at second 1660 sends because 1560 >= 1500.
        if (0 <= mLastSentTime && timeNow - mLastSentTime < mCacheServiceTimeout) {
            mLog.i("CacheService", "Ignore", "Not expired");
            return;
        }

        // `JSONObject.quote` escapes each value, so quotes or backslashes inside the values cannot
        // break the JSON body.
        String body = "{\"s\":" + JSONObject.quote(s) + ",\"game_name\":" + JSONObject.quote(gameName) +
                ",\"uid\":" + JSONObject.quote(uid) + ",\"rev_id\":" + JSONObject.quote(revId) +
                ",\"sess_id\":" + JSONObject.quote(sessId) + ",\"bundle_id\":" + JSONObject.quote(mBundleId) + "}";
        mLog.i("CacheService", "Data", body);

        NetworkResponse result = NetworkUtils.sendRequest("POST", mUrl, mHeaders, body, 0);
        if (result.throwable == null) {
            String response = "null";
            if (result.body != null) {
                response = new String(result.body);
            }
            mLog.i("CacheService", "SendRequest", result.code,
                    "Body", response.replaceAll("\\s", ""));

            // Only a request without a throwable updates the time, whatever the HTTP status code.
            // A failed send is retried on the next tick or call.
            mLastSentTime = timeNow;
        } else {
            mLog.i("CacheService", "SendRequest", result.throwable.getMessage());
        }
    }
}
