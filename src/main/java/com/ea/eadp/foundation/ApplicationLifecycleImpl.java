package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.EAIO.EAIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ApplicationLifecycleImpl tracks the application lifecycle from the activity lifecycle callbacks.
 * <br><br>
 * It reports application launch, resume, suspend and quit to native code through
 * onApplicationLaunch, onApplicationResume, onApplicationSuspend and onApplicationQuit,
 * and forwards every activity callback to the registered listeners.
 * <br><br>
 * We have included a state machine inside this class to track down the application lifecycle state.
 */
public class ApplicationLifecycleImpl implements Application.ActivityLifecycleCallbacks {
    /**
     * Listeners are only iterated while holding the lock on this object, the same lock
     * initialize takes, so edits to this list should take that lock too.
     */
    public ArrayList<ApplicationLifecycle.ActivityEventObserver> lifecycleListeners;

    public Context appContext = null;
    public Activity currentActivity = null;
    public ArrayList<Activity> activities;
    public Map<String, String> launchParams;

    /**
     * activityCount counts tracked activities created and not yet destroyed; startedCount counts
     * those started and not yet stopped, and reaching zero marks the app as backgrounded.
     */
    public int activityCount = 0;
    public int startedCount = 0;

    /**
     * INIT lasts until initialize sets LAUNCH; RESUME and QUIT_RESUME mark a return to the
     * foreground that has not yet reached onActivityResumed, where only RESUME reports
     * onApplicationResume.
     */
    public enum State {
        INIT, LAUNCH, RESUME, RUN, PAUSE, SUSPEND, QUIT, CONFIG_CHANGE, QUIT_RESUME
    }

    public State state;

    /**
     * Application lifecycle implementation by listen to every activities and extract its callback functions, and regroup
     * them into enhanced callbacks.
     */
    public ApplicationLifecycleImpl() {
        state = State.INIT;
        activities = new ArrayList<>();
        lifecycleListeners = new ArrayList<>();
        launchParams = new HashMap<>();
    }

    public final void logMessage(String text, Object... args) {
        if (args.length > 0) {
            text = String.format(text, args);
        }
    }

    public final void logActivityEvent(String text, Activity activity) {
        activity.getLocalClassName();
        state.toString();
    }

    /**
     * Launch values are stored under paramPrefix, e.g. prefix "AppLaunch." gives "AppLaunch.url",
     * or "AppLaunch.mode" = "pn" for a push notification. A null intent is ignored.
     */
    public final void handleLaunchIntent(Intent aIntent, String paramPrefix) {
        if (aIntent == null) {
            return;
        }
        if (aIntent.getData() != null) {
            String actionId = aIntent.getDataString();
            if (actionId.startsWith("ea://socialsharing")) {
                launchParams.put(paramPrefix + "url", actionId);
                // consume the action id, so we don't have to take care of it later
                aIntent.removeExtra("key");
                // Clearing the data keeps a later call on the same intent from recording the URL
                // again.
                aIntent.setData(null);
            }
        }

        String pushNotification = aIntent.getStringExtra("PushNotification");
        if (pushNotification != null) {
            Bundle bundle = aIntent.getExtras();
            // The mode is recorded even when the extras carry no pushId or pnType.
            launchParams.put(paramPrefix + "mode", "pn");
            if (bundle != null && !bundle.isEmpty()) {
                if (bundle.containsKey("pushId")) {
                    launchParams.put(paramPrefix + "pushId", bundle.getString("pushId"));
                }
                if (bundle.containsKey("pnType")) {
                    launchParams.put(paramPrefix + "pnType", bundle.getString("pnType"));
                }
            }
            // consume the push notification extra, so we don't have to take care of it later
            aIntent.removeExtra("PushNotification");
        }
    }

    /**
     * Starts tracking with the given activity on first launch (INIT becomes LAUNCH) or after a
     * false quit (QUIT_RESUME becomes RESUME); in any other state it does nothing. Either way the
     * launch intent is parsed before native code is told of the launch and EAIO is initialized.
     */
    public void initialize(Activity activity, Bundle savedInstanceState) {
        if (state != State.INIT && state != State.QUIT_RESUME) {
            return;
        }
        boolean firstLaunch = state == State.INIT;
        state = firstLaunch ? State.LAUNCH : State.RESUME;
        if (firstLaunch) {
            // This activity was created before tracking began, so it is counted by hand: created
            // but not yet started. After a false quit onActivityCreated has counted it already.
            activities.add(activity);
            activityCount = 1;
            startedCount = 0;
            appContext = activity.getApplicationContext();
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        synchronized (this) {
            currentActivity = activity;
            handleLaunchIntent(activity.getIntent(), "AppLaunch.");
            onApplicationLaunch(appContext);
            // Listeners get a synthetic creation only when they missed the real one.
            if (firstLaunch) {
                for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                    listener.onActivityCreated(activity, savedInstanceState);
                }
            }
        }
        EAIO.initialize(activity);
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logActivityEvent("Created", activity);
        activityCount++;
        activities.add(activity);
        synchronized (this) {
            if (currentActivity == null) {
                currentActivity = activity;
            }
        }
        // A creation during PAUSE is another activity opened while the app is in the foreground,
        // so the state is left as it is.
        if (state != State.PAUSE) {
            if (state == State.SUSPEND) {
                state = State.RESUME;
                // No activity can still be started after a suspend, quit or configuration change,
                // so a leftover count is reset to zero.
                if (startedCount != 0) {
                    logMessage("Have %d running activity for activity created from app suspend.", startedCount);
                    startedCount = 0;
                }
            } else if (state == State.QUIT) {
                // The process outlived the last finished activity; initialize turns
                // QUIT_RESUME into RESUME and reports a new launch.
                state = State.QUIT_RESUME;
                if (startedCount != 0) {
                    logMessage("Have %d running activity for activity created from false app quit.", startedCount);
                    startedCount = 0;
                }
            } else if (state == State.CONFIG_CHANGE) {
                // The activity recreated after a configuration change returns straight to PAUSE,
                // so its resume raises no application event.
                state = State.PAUSE;
                if (startedCount != 0) {
                    logMessage("Have %d running activity for activity created from configuration change.", startedCount);
                    startedCount = 0;
                }
            } else {
                logMessage("Activity created on invalid state %s, shouldn't happen.", state.toString());
            }
        }
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }
        state.toString();
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Activities not seen by onActivityCreated or initialize are ignored here and in
        // every other callback, so they never move the counters or the state.
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        logActivityEvent("Destroyed", activity);
        activityCount--;
        activities.remove(activity);
        // During a configuration change the state stays CONFIG_CHANGE so the recreated activity
        // can recognise it in onActivityCreated.
        if (state != State.CONFIG_CHANGE) {
            if (activityCount == 0) {
                if (state != State.SUSPEND) {
                    logMessage("Activity destroyed on unexpected state %s, shouldn't happen.", state.toString());
                }
                // Only a finishing last activity means a quit. EAIO is shut down before native
                // code is told; otherwise the app stays suspended.
                if (activity.isFinishing()) {
                    state = State.QUIT;
                    EAIO.Shutdown();
                    onApplicationQuit();
                } else {
                    state = State.SUSPEND;
                }
            } else {
                if (state != State.RUN) {
                    state.toString();
                }
            }
        }

        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityDestroyed(activity);
            }
            // The current activity is cleared only after the listeners ran, so they still see it
            // as current.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
        state.toString();
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        logActivityEvent("Paused", activity);
        if (currentActivity != activity) {
            logMessage("Activity paused on non-current activity %s while current activity is %s.", activity.getLocalClassName(), currentActivity.getLocalClassName());
        }
        if (state != State.RUN) {
            logMessage("Activity paused on invalid state %s, shouldn't happen.", state.toString());
        }
        state = State.PAUSE;
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityPaused(activity);
            }
        }
        state.toString();
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        logActivityEvent("Resumed", activity);
        // onApplicationResume fires only when the app came back from SUSPEND through
        // onActivityCreated or onActivityStarted.
        if (state == State.RESUME) {
            onApplicationResume();
        } else if (state != State.PAUSE && state != State.QUIT_RESUME) {
            logMessage("Activity resumed on invalid state %s, shouldn't happen.", state.toString());
        }
        state = State.RUN;
        currentActivity = activity;
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityResumed(activity);
            }
        }
        state.toString();
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        activity.getLocalClassName();
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        logActivityEvent("Started", activity);
        startedCount++;
        synchronized (this) {
            if (currentActivity == null) {
                currentActivity = activity;
            }
        }
        // The first start after initialize moves LAUNCH to PAUSE, so the following resume is
        // not reported as an application resume.
        if (state == State.LAUNCH) {
            state = State.PAUSE;
        } else if (state == State.RESUME || state == State.PAUSE) {
            //ignore
        } else if (state == State.SUSPEND) {
            state = State.RESUME;
        } else {
            if (state != State.RUN) {
                logMessage("Activity started on invalid state %s, shouldn't happen.", state.toString());
            }
        }
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityStarted(activity);
            }
        }
        state.toString();
    }

    /**
     * For detailed doc, see {@link Application.ActivityLifecycleCallbacks}.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (!activities.contains(activity)) {
            activity.getLocalClassName();
            return;
        }
        logActivityEvent("Stopped", activity);
        startedCount--;
        // The configuration change check comes before the count check, so a rotation never
        // suspends the app even when startedCount hits zero.
        if (activity.isChangingConfigurations()) {
            //Activity stopped by configuration changes.
            state = State.CONFIG_CHANGE;
        } else if (startedCount == 0) {
            if (state != State.PAUSE) {
                logMessage("Activity stopped on unexpected state %s, shouldn't happen.", state.toString());
            }
            state = State.SUSPEND;
            // A finishing last activity stays SUSPEND without notifying native code;
            // onActivityDestroyed then reports the quit.
            if (!activity.isFinishing()) {
                onApplicationSuspend();
            }
        } else {
            if (state != State.RUN) {
                state.toString();
            }
        }
        synchronized (this) {
            for (ApplicationLifecycle.ActivityEventObserver listener : lifecycleListeners) {
                listener.onActivityStopped(activity);
            }
        }
        state.toString();
    }

    public final native void onApplicationLaunch(Context context);

    public final native void onApplicationQuit();

    public final native void onApplicationResume();

    public final native void onApplicationSuspend();
}
