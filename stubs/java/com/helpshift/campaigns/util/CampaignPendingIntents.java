// Stand-in for the campaigns SDK's notification intents: click and action intents that open the campaign screen, and the notification id of a push.
package com.helpshift.campaigns.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.helpshift.campaigns.activities.ParentActivity;

public class CampaignPendingIntents {
    public static PendingIntent createPendingIntent(Context context, String action, String destinationId, String campaignId, int launchSource, boolean newTask) {
        Intent intent = new Intent(context, ParentActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("destinationId", destinationId);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("launch_source", launchSource);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return PendingIntent.getActivity(context, String.valueOf(campaignId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Adds the action when it has a label; a slot without a label is left out. */
    public static NotificationCompat.Builder addAction(NotificationCompat.Builder builder, Context context, Intent pushIntent,
                                                       int actionId, int icon, String label, String campaignId, boolean foreground) {
        if (label == null) {
            return builder;
        }
        Intent intent = new Intent(context, ParentActivity.class);
        intent.putExtras(pushIntent);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("actionId", actionId);
        intent.putExtra("foreground", foreground);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, actionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder.addAction(icon, label, pendingIntent);
    }

    /** The push's campaign id, used as the notification tag. */
    public static String getNotificationId(Intent intent) {
        return intent.getStringExtra("cid");
    }
}
