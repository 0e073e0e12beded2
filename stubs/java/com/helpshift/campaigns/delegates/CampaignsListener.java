// Stand-in for the campaigns SDK's app-side inbox listener, which CampaignsApi forwards inbox events to.
package com.helpshift.campaigns.delegates;

import com.helpshift.campaigns.models.InboxMessage;

public interface CampaignsListener {
    void inboxMessageAdded(InboxMessage message);
    void inboxMessageMarkedAsSeen(String id);
    void inboxMessageMarkedAsRead(String id);
    void iconImageDownloaded(String id);
    void coverImageDownloaded(String id);
    void inboxMessageDeleted(String id);
}
