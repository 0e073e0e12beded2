// Stand-in for the support desk SDK's push actions: the action named in a push ("hsp.a"), matched by name.
package com.helpshift.actions;

public enum PushAction {
    SHOW_INBOX;

    /** The action whose name matches, ignoring case; null for any other. */
    public static PushAction fromString(String action) {
        for (PushAction value : values()) {
            if (value.name().equalsIgnoreCase(action)) {
                return value;
            }
        }
        return null;
    }
}
