// Stand-in for the campaigns SDK's inbox event model: only the event type its caller names.
package com.helpshift.campaigns.i;

public class b_2 {
    /** Inbox event types; e is sent when a message is deleted. */
    public enum a_2 { e }
}
