/*
 * Opens one campaign message from the given Activity. It starts ParentActivity with the campaign
 * id, a full-screen flag that is true on tablets, and a launch_source extra of 3, where the inbox
 * launch uses 2. Unlike the inbox launch, it reports nothing to UserDataController.
 */
package com.helpshift.campaigns;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.campaigns.activities.ParentActivity;
import com.helpshift.util.DeviceUtils;
import com.helpshift.util.HSLogger;

public final class ShowMessageRunnable implements Runnable {
    final String campaignId;
    final Activity activity;

    public ShowMessageRunnable(String campaignId, Activity activity) {
        this.campaignId = campaignId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        HSLogger.log("Helpshift_Campaigns", "Show message : Id : " + this.campaignId, null, null);
        Intent intent = new Intent(activity, ParentActivity.class);
        boolean isTablet = DeviceUtils.isTablet(activity);
        intent.putExtra("showInFullScreen", isTablet);
        intent.putExtra("launch_source", 3);
        intent.putExtra("campaignId", this.campaignId);
        activity.startActivity(intent);
    }
}
