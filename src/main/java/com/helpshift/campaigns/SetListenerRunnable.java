/*
 * Installs or clears the app's campaigns listener. A non-null listener is stored in CampaignsApi,
 * and the CampaignsApi singleton is registered as an inbox storage observer. Null clears the field
 * and unregisters the singleton, so inbox events stop being forwarded.
 */
package com.helpshift.campaigns;

import com.helpshift.campaigns.delegates.CampaignsListener;
import com.helpshift.campaigns.storage.CampaignStore;

public final class SetListenerRunnable implements Runnable {
    final CampaignsListener listener;

    public SetListenerRunnable(CampaignsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        CampaignsApi.listener = this.listener;
        if (this.listener != null) {
            CampaignStore.Holder.instance.inboxStorage.addObserver(CampaignsApi.InstanceHolder.instance);
        } else {
            CampaignStore.Holder.instance.inboxStorage.removeObserver(CampaignsApi.InstanceHolder.instance);
        }
    }
}
