// Stand-in for the campaigns SDK's message helpers: inbox id for a campaign, a user's inbox messages.
package com.helpshift.campaigns.util;

import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.storage.CampaignStore;

import java.util.List;

public class CampaignMessageUtils {
    public static String createInboxMessageId(String campaignId) {
        return "inbox_" + campaignId;
    }

    public static List<InboxMessage> getInboxMessages(CampaignStore.InboxStorage storage, String userId) {
        return storage.getMessages(userId);
    }
}
