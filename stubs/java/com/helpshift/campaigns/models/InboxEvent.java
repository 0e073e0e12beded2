// Stand-in for the campaigns SDK's inbox event model: only the event type its caller names.
package com.helpshift.campaigns.models;

public class InboxEvent {
    /** Inbox event types; e is sent when a message is deleted. */
    public enum Type { e }
}
