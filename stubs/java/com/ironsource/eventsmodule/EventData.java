// Stand-in for the IronSource ads SDK: an analytics event (its id and data) handed to the SDK's event loggers.
package com.ironsource.eventsmodule;

import org.json.JSONObject;

public class EventData {
    public final int eventId;
    public final JSONObject additionalData;

    public EventData(int id, JSONObject data) {
        eventId = id;
        additionalData = data;
    }
}
