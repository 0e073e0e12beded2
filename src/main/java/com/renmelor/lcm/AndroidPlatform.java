/*
 * Bridges native code to Android services: package info, one private preferences file, the shared
 * GluEventBus, a single timer thread and the start of lifecycle tracking. Native callbacks arrive
 * as long handles and are handed back through onHandleEvent and onTimerEvent. Event data crosses
 * the boundary as JSON text, which publish expands into nested maps and lists and each
 * subscription turns back into a string. After destroy cancels the timer, scheduleEvent can no
 * longer schedule, since a cancelled Timer rejects new tasks.
 */
package com.renmelor.lcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ea.EAIO.EAIO;
import com.ea.eadp.foundation.ApplicationLifecycleImpl;
import com.renmelor.lcm.eventbus.GluEventBus;

import app.foundation.lifecycle.core.ApplicationLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidPlatform {
    private final Activity mActivity;
    private final Context mContext;
    private final GluEventBus mEventBus;
    /**
     * One background thread runs every scheduled event in turn, so a slow native callback delays
     * the ones queued after it.
     */
    private final Timer mTimer;

    public AndroidPlatform(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mEventBus = GluEventBus.SHARED;
        mTimer = new Timer("LCM-AndroidPlatform");
    }

    /**
     * Cancels the timer used for scheduled events
     */
    public void destroy() {
        mTimer.cancel();
    }

    /**
     * Gets application ID
     *
     * @return application ID
     */
    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Gets application version
     *
     * @return application version
     */
    public String getApplicationVersion() {
        try {
            // A missing package gives an empty string rather than an exception.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Gets a shared preference value, defaults to `defaultValue` if value is missing
     *
     * @param key          key
     * @param defaultValue default value
     * @return value
     */
    public String getSharedValue(String key, String defaultValue) {
        // All shared values live in the private "renmelor-lcm" preferences file.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("renmelor-lcm", Context.MODE_PRIVATE);
        // The key check makes a stored value win even when it equals the default.
        if (!sharedPrefs.contains(key)) {
            return defaultValue;
        }

        // A value stored under this key with a non-string type makes getString throw, and the
        // default is returned instead.
        try {
            return sharedPrefs.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Starts the application lifecycle tracking with the current activity,
     * on first launch or after a false quit
     */
    public void initAppLifecycle() {
        // Repeats the start-up that ApplicationLifecycleImpl.initialize performs, but sets the
        // lifecycle's public fields directly; in any state other than INIT or QUIT_RESUME it
        // changes nothing.
        ApplicationLifecycleImpl lifecycle = ApplicationLifecycle.instance.lifecycleImpl;
        mActivity.getLocalClassName();
        lifecycle.state.toString();
        ApplicationLifecycleImpl.State state = lifecycle.state;
        // Only the first launch registers the lifecycle callbacks, so they are registered once per
        // process.
        if (state == ApplicationLifecycleImpl.State.INIT) {
            lifecycle.state = ApplicationLifecycleImpl.State.LAUNCH;
            lifecycle.currentActivity = mActivity;
            lifecycle.activities.add(mActivity);
            lifecycle.appContext = mActivity.getApplicationContext();
            mActivity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            lifecycle.activityCount = 1;
            lifecycle.startedCount = 0;
            // Listener iteration takes the lock on the lifecycle object, the same lock its
            // callbacks hold while they iterate.
            synchronized (lifecycle) {
                lifecycle.handleLaunchIntent(mActivity.getIntent(), "AppLaunch.");
                lifecycle.onApplicationLaunch(lifecycle.appContext);
                for (ApplicationLifecycle.ActivityListener listener : lifecycle.lifecycleListeners) {
                    // Listeners get a synthetic creation with a null saved state, because this
                    // activity was created before tracking began.
                    listener.onActivityCreated(mActivity, null);
                }
            }
            EAIO.initialize(mActivity);
            lifecycle.state.toString();
        } else if (state == ApplicationLifecycleImpl.State.QUIT_RESUME) {
            lifecycle.state = ApplicationLifecycleImpl.State.RESUME;
            lifecycle.currentActivity = mActivity;
            lifecycle.activities.add(mActivity);
            lifecycle.appContext = mActivity.getApplicationContext();
            lifecycle.activityCount = 1;
            lifecycle.startedCount = 0;
            synchronized (lifecycle) {
                lifecycle.handleLaunchIntent(mActivity.getIntent(), "AppLaunch.");
                lifecycle.onApplicationLaunch(lifecycle.appContext);
                for (ApplicationLifecycle.ActivityListener listener : lifecycle.lifecycleListeners) {
                    listener.onActivityCreated(mActivity, null);
                }
            }
            EAIO.initialize(mActivity);
            lifecycle.state.toString();
        }
    }

    /**
     * Publishes an event
     *
     * @param subscriber subscriber
     * @param channel    channel
     * @param action     action
     * @param sender     sender
     * @param data       data
     */
    public void publish(Object subscriber, String channel, String action, String sender, String data) {
        Map<String, Object> dataObj = null;
        try {
            // If data is null or not a JSON object, the exception is swallowed and the event is
            // still published with null data. For example, {"a":[1,null]} becomes a map whose a
            // entry is the list [1, null].
            dataObj = toMap(new JSONObject(data));
        } catch (Exception e) {
        }

        mEventBus.publish(subscriber, new GluEventBus.Event(channel, action, sender, dataObj));
    }

    /**
     * Removes a shared preference value
     *
     * @param key key
     */
    public void removeSharedValue(String key) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("renmelor-lcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        try {
            prefEditor.remove(key);
        } finally {
            // The removal runs in finally, so apply is always called, and apply writes to disk
            // asynchronously.
            prefEditor.apply();
        }
    }

    /**
     * Schedules a timer event
     *
     * @param milliseconds milliseconds
     * @param nativeCallback native callback
     */
    public void scheduleEvent(long milliseconds, final long nativeCallback) {
        // A one-shot task that runs once after the delay on the timer thread, not on the UI
        // thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };
        mTimer.schedule(task, milliseconds);
    }

    /**
     * Sets a shared preference value
     *
     * @param key   key
     * @param value value
     */
    public void setSharedValue(String key, String value) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("renmelor-lcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();

        try {
            prefEditor.putString(key, value);
        } finally {
            prefEditor.apply();
        }
    }

    /**
     * Subscribes to an event
     *
     * @param subscriber     subscriber
     * @param actions        actions
     * @param nativeCallback native callback
     * @return a subscription token
     */
    public Object subscribe(String subscriber, String[] actions, final long nativeCallback) {
        List<String> actionList = Arrays.asList(actions);
        // Every subscription goes through the global token, and the handler is called for the
        // actions listed for this subscriber.
        return mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, subscriber, actionList, new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus aGluEventBus, Object aToken, String aSubscriber, GluEventBus.Event aEvent) {
                String dataStr = "";
                try {
                    // If building the JSON text throws, native code receives an empty string
                    // instead of the data.
                    dataStr = new JSONObject(aEvent.data).toString();
                } catch (Exception e) {
                }
                // The token given to native code is the one the bus passes to the handler, so
                // native code can pair the event with its subscription.
                onHandleEvent(nativeCallback, aToken, aSubscriber, aEvent.channel, aEvent.action, aEvent.sender, dataStr);
            }
        });
    }

    /**
     * Unsubscribes from an event
     *
     * @param token subscription token
     */
    public void unsubscribe(Object token) {
        mEventBus.unsubscribe(token);
    }

    private static Object fromJson(Object json) throws Exception {
        // JSONObject.NULL becomes a Java null, nested objects and arrays recurse, and strings,
        // numbers and booleans are returned as they are.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    public static List toList(JSONArray array) throws Exception {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            // Elements keep their order, and a JSON null element becomes a null list entry.
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            // JSONObject keys are always strings, so the cast on the raw iterator holds.
            String key = (String) keysItr.next();
            Object value = object.get(key);

            // Each value is converted recursively, so the whole tree is plain maps and lists with
            // no JSON types left.
            map.put(key, fromJson(value));
        }
        return map;
    }

    // Native methods
    private native void onHandleEvent(long nativeCallback, Object token, String subscriber, String channel, String action, String sender, String data);
    private native void onTimerEvent(long nativeCallback);
}
