// Stand-in for the campaigns SDK's inbox manager: the current user's inbox over the campaign store (field inboxStorage), with the caller's cached list in field messages.
package com.helpshift.campaigns;

import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.storage.CampaignStore;
import com.helpshift.campaigns.util.CampaignMessageUtils;

import java.util.ArrayList;
import java.util.List;

public class InboxManager {
    private static final InboxManager instance = new InboxManager();

    public final CampaignStore.InboxStorage inboxStorage = CampaignStore.Holder.instance.inboxStorage;
    public List<InboxMessage> messages;

    public static InboxManager getInstance() {
        return instance;
    }

    /** A new list of the current user's inbox messages (empty when there are none). */
    public List<InboxMessage> getInboxMessages() {
        List<InboxMessage> list = CampaignMessageUtils.getInboxMessages(inboxStorage, CampaignsManager.Holder.instance.userController.currentUser.identifier);
        return list != null ? list : new ArrayList<InboxMessage>();
    }
}
