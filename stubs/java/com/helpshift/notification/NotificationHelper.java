// Stand-in for the support desk SDK's notification helper: puts a notification on its module's channel (Android 8+), creating the channel if needed.
package com.helpshift.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.helpshift.settings.SdkProvider;

public class NotificationHelper {
    public enum Channel { CAMPAIGNS }

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public Notification applyChannel(Notification notification, Channel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return notification;
        }
        String channelId = SdkProvider.Holder.instance.config.campaignsNotificationChannelId;
        if (channelId == null) {
            channelId = "helpshift_" + channel.name().toLowerCase();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channel.name(), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
    }
}
