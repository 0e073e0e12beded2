/*
 * Handles Amazon Device Messaging pushes. The nested Receiver connects ADM broadcasts to this
 * handler. onMessage sends pushes whose origin is helpshift to Core. For others it parses jobId,
 * giftContext and source, then posts a notification while PDPush.inBackground is set, or queues an
 * in-game remote notification otherwise. onRegistered forwards the new registration id to the
 * native side.
 */
package com.solneren.android.core;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.helpshift.CombinedBridge;
import com.helpshift.Core;

public class PDPushADMReceiveAmazon extends ADMMessageHandlerBase {

    final static String TAG = "#AMAZONPUSH";

    /**
     * ADMMessageReceiver is given the handler class, so ADM intents received here are delivered to
     * PDPushADMReceiveAmazon.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(PDPushADMReceiveAmazon.class);
        }
    }

    public PDPushADMReceiveAmazon() {
        super(PDPushADMReceiveAmazon.class.getName());
    }

    public PDPushADMReceiveAmazon(final String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent) {
        // A jobId of 0 means no job. In the foreground such a message is dropped.
        int jobId = 0;
        String source = "";
        int fromGift = 0;
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                String origin = extras.getString("origin");
                // Messages whose origin is "helpshift" go only to Core. Errors there are swallowed
                // and the game never sees the message.
                if (origin != null && origin.equals("helpshift")) {
                    try {
                        Core.bridge = CombinedBridge.InstanceHolder.instance;
                        Core.handlePush(this, intent);

                    } catch (Exception e) {
                    }
                    return;
                }

                String receivedJobId = extras.getString("jobId");
                if (receivedJobId != null) {
                    try {
                        // A non-numeric jobId such as "abc" becomes 0. In the background it is
                        // still shown, but in the foreground it is dropped.
                        jobId = Integer.parseInt(receivedJobId);
                    } catch (NumberFormatException e) {
                        jobId = 0;
                    }
                }
                String giftContext = extras.getString("giftContext");
                // Only the exact string "true" sets the flag. "TRUE" or "1" leave it at 0.
                if (giftContext != null && giftContext.equals("true")) {
                    fromGift = 1;
                }
                // Null when the key is absent, and passed on unchanged.
                source = extras.getString("source");
            }

            if (PDPush.inBackground) {
                try {

                    // The activity to open comes from a string resource. Any failure here, such as
                    // a missing class, is caught and no notification is posted.
                    Intent openIntent = new Intent(this, Class.forName(PDPushMessageReceivingService.getRString(this, "push_game_class_name")));
                    PDPushMessageReceivingService.postNotification(openIntent, this, intent.getExtras().getString("message"), jobId, source, fromGift);
                } catch (Exception e) {

                }
            } else {
                if (jobId != 0) {
                    PDPushMessageReceivingService.AddRemoteNotif(jobId, source, fromGift, PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_INGAME);
                }
            }

        }

    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        // The new registration id goes to the native layer through the running PDMainActivity.
        PDMainActivity.getPDMainActivity().getNativeMethods().SetPushID(newRegistrationId);

    }

    @Override
    protected void onUnregistered(final String oldRegistrationId) {
    }


    protected void onRegistrationError(final String error) {
    }
}
