// Stand-in for the campaigns SDK's stored inbox message: its id (field identifier) and its two texts.
package com.helpshift.campaigns.models;

public class StoredInboxMessage implements InboxMessage {
    /** The message id. */
    public final String identifier;
    private final String textA;
    private final String textB;

    public StoredInboxMessage(String id, String textA, String textB) {
        this.identifier = id;
        this.textA = textA;
        this.textB = textB;
    }

    @Override public String a() { return textA; }
    @Override public String b() { return textB; }
    @Override public String getIdentifier() { return identifier; }
}
