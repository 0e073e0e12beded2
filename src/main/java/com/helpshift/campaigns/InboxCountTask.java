/*
 * Counts the inbox messages stored for whichever user is current when the task runs, reading them
 * through CampaignMessageUtils from the campaign store's inbox storage. The count becomes the task
 * result, and a null list counts as 0.
 */
package com.helpshift.campaigns;

import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.storage.CampaignStore;
import com.helpshift.campaigns.util.CampaignMessageUtils;
import com.helpshift.util.concurrent.TaskRunner;

import java.util.List;

public final class InboxCountTask extends TaskRunner.ResultTask<Integer> {
    @Override
    public final void run() {
        CampaignsManager campaignsManager = CampaignsManager.Holder.instance;
        CampaignStore campaignStore = CampaignStore.Holder.instance;
        String userMasterId = campaignsManager.userController.currentUser.identifier;
        List<InboxMessage> campList = CampaignMessageUtils.getInboxMessages(campaignStore.inboxStorage,
                userMasterId);
        result = campList != null ? campList.size() : 0;
    }
}
