// Stand-in for the campaigns SDK's inbox manager: the current user's inbox over the campaign store (field a), with the caller's cached list in field b.
package com.helpshift.campaigns;

import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.storage.CampaignStore;
import com.helpshift.campaigns.util.CampaignMessageUtils;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final b_2 instance = new b_2();

    public final CampaignStore.InboxStorage a = CampaignStore.Holder.instance.inboxStorage;
    public List<InboxMessage> b;

    public static b_2 b() {
        return instance;
    }

    /** A new list of the current user's inbox messages (empty when there are none). */
    public List<InboxMessage> a() {
        List<InboxMessage> list = CampaignMessageUtils.getInboxMessages(a, CampaignsManager.Holder.instance.userController.currentUser.identifier);
        return list != null ? list : new ArrayList<InboxMessage>();
    }
}
