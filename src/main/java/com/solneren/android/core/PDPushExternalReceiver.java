/*
 * Broadcast receiver that routes pushes arriving as broadcasts the same way as the ADM handler.
 * Helpshift-origin pushes go to Core and return early. Others have jobId, giftContext and source
 * parsed, then either post a notification while PDPush.inBackground is set or queue an in-game
 * remote notification.
 */
package com.solneren.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.helpshift.CombinedBridge;
import com.helpshift.Core;

public class PDPushExternalReceiver extends BroadcastReceiver {

    private final String TAG="#PDPush";

    @Override
    public void onReceive(Context context, Intent intent) {

        int jobId = 0;
        Bundle extras = null;
        String source = "";
        int fromGift = 0;

        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // Read before the origin check, but used only for non-helpshift pushes.
                String receivedJobId = extras.getString("jobId");

                String origin = extras.getString("origin");
                if(origin!=null && origin.equals("helpshift") ) {

                    try {
                        Core.bridge = CombinedBridge.InstanceHolder.instance;
                        Core.handlePush(context, intent);

                    } catch (Exception e) {
                    }
                    return;
                }


                if (receivedJobId != null) {
                    try {
                        // A jobId that is not a number becomes 0.
                        jobId = Integer.parseInt(receivedJobId);
                    } catch (NumberFormatException e) {
                        jobId = 0;
                    }
                }
                String giftContext = extras.getString("giftContext");
                if (giftContext != null && giftContext.equals("true")) {
                    fromGift = 1;
                }

                source = extras.getString("source");
            }

            // In the background, the user is notified. In the foreground, the game is told
            // directly.
            if (PDPush.inBackground) {
                try {
                    Intent openIntent = new Intent(context, Class.forName(PDPushMessageReceivingService.getRString(context, "push_game_class_name")));
                    PDPushMessageReceivingService.postNotification(openIntent, context, extras.getString("message"), jobId, source, fromGift);
                } catch (Exception e) {

                }
            } else {
                // Without a positive or negative job id, a foreground push is dropped.
                if (jobId != 0) {
                    PDPushMessageReceivingService.AddRemoteNotif(jobId, source, fromGift, PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_INGAME);
                }
            }
        }

    }
}
