/*
 * Opens the campaigns inbox from the given Activity. It starts ParentActivity with a full-screen
 * flag that is true on tablets and a launch_source extra of 2, then reports the inbox as shown to
 * UserDataController.
 */
package com.helpshift.campaigns;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.campaigns.activities.ParentActivity;
import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.controllers.UserDataController;
import com.helpshift.util.DeviceUtils;
import com.helpshift.util.HSLogger;

public final class ShowInboxRunnable implements Runnable {
    final Activity activity;

    public ShowInboxRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        HSLogger.log("Helpshift_Campaigns", "Show Inbox", null, null);
        Intent intent = new Intent(activity, ParentActivity.class);
        boolean isTablet = DeviceUtils.isTablet(activity);
        intent.putExtra("showInFullScreen", isTablet);
        intent.putExtra("launch_source", 2);
        activity.startActivity(intent);
        UserDataController userDataController = CampaignsManager.Holder.instance.userDataController;
        // Runs right after startActivity returns, which only queues the launch, so the report can
        // come before the inbox screen is visible.
        userDataController.onInboxShown();
    }
}
