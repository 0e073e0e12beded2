// Stand-in for the Nanigans attribution SDK's event manager: keeps the app ids, the user id and each tracked event so that they can be read back.
package com.nanigans.android.sdk;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NanigansEventManager {
    private static final NanigansEventManager instance = new NanigansEventManager();

    /** The user id that events are sent for. */
    public String userId;
    public String fbAppId;
    public int appId;
    public Activity activity;
    /** Every event tracked, in order. */
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public static NanigansEventManager getInstance() {
        return instance;
    }

    /** Starts tracking for the activity under the Nanigans app id. */
    public void startTracking(Activity activity, int appId) {
        this.activity = activity;
        this.appId = appId;
    }

    public void trackEvent(String group, String name, String description, Map<String, String> params) {
        events.add(new Event(userId, group, name, description, params));
    }

    /** A tracked event, with the user id it was sent for. */
    public static final class Event {
        public final String userId;
        public final String group;
        public final String name;
        public final String description;
        public final Map<String, String> params;

        Event(String userId, String group, String name, String description, Map<String, String> params) {
            this.userId = userId;
            this.group = group;
            this.name = name;
            this.description = description;
            this.params = params;
        }
    }
}
