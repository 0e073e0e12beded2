// Stand-in for the campaigns SDK's inbox observer: told when the inbox store changes.
package com.helpshift.campaigns.observers;

import com.helpshift.campaigns.models.InboxMessage;

public interface CampaignsCallback {
    void onInboxMessageAdded(InboxMessage inboxMessage);
    void onInboxMessageMarkedAsSeen(String id);
    void onInboxMessageMarkedAsRead(String id);
    void onInboxMessageDeleted(String id);
    void onCoverImageDownloaded(String id);
    void onIconImageDownloaded(String id);
}
