// Stand-in for the campaigns SDK's push inbox record: a message id with its destination and its received and expiry times (seconds).
package com.helpshift.campaigns.models;

public class InboxMessageData {
    public final String identifier;
    public final String destinationId;
    public final long receivedTime;
    public final long expiryTime;

    public InboxMessageData(String identifier, String destinationId, long receivedTime, long expiryTime) {
        this.identifier = identifier;
        this.destinationId = destinationId;
        this.receivedTime = receivedTime;
        this.expiryTime = expiryTime;
    }
}
