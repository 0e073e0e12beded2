// Stand-in for the IronSource ads SDK: the rewarded-video event logger; it keeps each event it is handed.
package com.ironsource.mediationsdk.events;

import com.ironsource.eventsmodule.EventData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RewardedVideoEventsManager {
    private static final RewardedVideoEventsManager instance = new RewardedVideoEventsManager();

    /** Every event handed to log(), in order. */
    public final List<EventData> events = new CopyOnWriteArrayList<>();

    public static RewardedVideoEventsManager getInstance() {
        return instance;
    }

    public void log(EventData event) {
        events.add(event);
    }
}
