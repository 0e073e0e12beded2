// Stand-in for the IronSource ads SDK: the interstitial event logger; it keeps each event it is handed.
package com.ironsource.mediationsdk.events;

import com.ironsource.eventsmodule.EventData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterstitialEventsManager {
    private static final InterstitialEventsManager instance = new InterstitialEventsManager();

    /** Every event handed to log(), in order. */
    public final List<EventData> events = new CopyOnWriteArrayList<>();

    public static InterstitialEventsManager getInstance() {
        return instance;
    }

    public void log(EventData event) {
        events.add(event);
    }
}
