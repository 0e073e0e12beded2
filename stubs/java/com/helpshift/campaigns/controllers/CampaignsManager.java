// Stand-in for the campaigns SDK's controller singleton: the user and user-data controllers and the inbox event log.
package com.helpshift.campaigns.controllers;

import com.helpshift.campaigns.models.InboxEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CampaignsManager {
    public static final class Holder {
        public static final CampaignsManager instance = new CampaignsManager();
    }

    public final UserController userController = new UserController();
    public final UserDataController userDataController = new UserDataController();
    /** Inbox events to be reported. */
    public final EventLog eventLog = new EventLog();

    /** Keeps each inbox event as "type messageId flag", in order. */
    public static final class EventLog {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void log(InboxEvent.Type type, String messageId, boolean flag) {
            events.add(type + " " + messageId + " " + flag);
        }
    }
}
