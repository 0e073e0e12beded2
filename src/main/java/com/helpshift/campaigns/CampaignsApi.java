/*
 * Connects the campaigns feature to the rest of the SDK. It applies the start-up configuration to
 * shared SDK state, turns incoming campaign push intents into notifications and inbox entries, and
 * relays inbox storage events to one app-supplied listener. Most state lives in process-wide
 * singletons reached through their Holder classes (CampaignsManager, SdkProvider, CampaignStore),
 * so the methods share data through those and not through fields of this object. handlePushIntent
 * reads config values that initializeSdk writes, such as the notification icons, the sound and the
 * disable flag. The only state kept here is the static listener, which SetListenerRunnable sets
 * and which the inbox callbacks forward to.
 */
package com.helpshift.campaigns;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.helpshift.R;
import com.helpshift.actions.PushAction;
import com.helpshift.bridge.SupportBridge;
import com.helpshift.campaigns.controllers.AddPropertyTask;
import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.controllers.LoginTask;
import com.helpshift.campaigns.controllers.UserController;
import com.helpshift.campaigns.controllers.UserDataController;
import com.helpshift.campaigns.delegates.CampaignsListener;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.models.InboxMessageData;
import com.helpshift.campaigns.models.LaunchSource;
import com.helpshift.campaigns.models.PropertyValue;
import com.helpshift.campaigns.observers.CampaignsCallback;
import com.helpshift.campaigns.providers.CampaignsProviderImpl;
import com.helpshift.campaigns.sessions.SessionManager;
import com.helpshift.campaigns.storage.CampaignStore;
import com.helpshift.campaigns.util.CampaignMessageUtils;
import com.helpshift.campaigns.util.CampaignPendingIntents;
import com.helpshift.campaigns.util.constants.DataKeys;
import com.helpshift.core.CoreManager;
import com.helpshift.lifecycle.LifecycleManager;
import com.helpshift.notification.NotificationHelper;
import com.helpshift.providers.Providers;
import com.helpshift.settings.SdkConfig;
import com.helpshift.settings.SdkProvider;
import com.helpshift.settings.StorageHolder;
import com.helpshift.supportsettings.CampaignsSupportSettings;
import com.helpshift.supportsettings.SupportSettings;
import com.helpshift.util.AndroidUtils;
import com.helpshift.util.AppInfoUtils;
import com.helpshift.util.HSLogger;
import com.helpshift.util.InputValidator;
import com.helpshift.util.SdkInitializer;
import com.helpshift.util.ValueUtils;
import com.helpshift.util.concurrent.ApiExecutorFactory;
import com.helpshift.util.concurrent.TaskRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Campaigns external interface implementation
 */
public final class CampaignsApi implements SupportBridge, CampaignsCallback {

    /**
     * Receiver for the inbox-event callbacks below. It is static so SetListenerRunnable can
     * replace it, and each callback checks it for null, so events are dropped while no listener is
     * set.
     */
    static CampaignsListener listener;

    /**
     * Holder idiom: the JVM creates the instance when InstanceHolder is first initialized, and
     * class initialization runs once, so every caller shares this one CampaignsApi object.
     * SetListenerRunnable registers this same instance as the inbox observer.
     */
    public static final class InstanceHolder {
        public static final CampaignsApi instance = new CampaignsApi();
    }

    /**
     * Package-private, so code outside the package reaches the object through InstanceHolder.
     */
    CampaignsApi() { }

    @Override
    public final SupportSettings getCampaignsHelper() {
        // Returns a new CampaignsSupportSettings on each call; nothing is cached here.
        return new CampaignsSupportSettings();
    }

    @Override
    public final void initializeApp(Application application, String apiKey, String domainName, String platformId, Map<String, Object> configuration) {
        // Hands only the Application to SdkInitializer.init; the other arguments are not passed on
        // from this method.
        SdkInitializer.init(application);
    }

    /**
     * Shows a campaign push as a notification at most once per user and campaign id. It checks the
     * stored received set, reads the push extras, chooses the action buttons by category, and
     * saves an inbox entry when the action is SHOW_INBOX. It then stops if notifications are
     * disabled, and otherwise builds the notification and shows it on the campaigns channel.
     * Nothing is shown if the campaign was already received, if notifications are disabled, or if
     * no click PendingIntent can be created.
     */
    @Override
    public final void handlePushIntent(Context context, Intent intent) {

        // Campaign logic starts
        final String campaignUserId = CampaignsManager.Holder.instance.userController.currentUser.identifier;
        // The "cid" extra is the de-duplication key. Unless an inbox message id replaces it below,
        // it is also the id passed to the pending intents.
        String campaignId = intent.getStringExtra("cid");

        // Remember the campaigns received per user so that each push is shown only once
        StorageHolder storageHolder = SdkProvider.Holder.instance.storageHolder;
        // Maps each user identifier to the campaign ids already received for that user. The
        // unchecked cast depends on this key holding only that shape, which is what the write
        // below stores.
        HashMap<String, HashSet<String>> receivedCampaigns =
                (HashMap<String, HashSet<String>>) storageHolder.storage.get("hs__received_push_campaigns");
        if (receivedCampaigns == null) {
            receivedCampaigns = new HashMap<>();
        }
        // A user seen for the first time gets a new empty set, which goes into the map only if
        // this push is new.
        HashSet<String> userCampaigns = receivedCampaigns.get(campaignUserId);
        if (userCampaigns == null) {
            userCampaigns = new HashSet<>();
        }
        boolean isConsumed;
        // Example: user "u1" receives cid "c9". The first time, "c9" is added, the map {"u1":
        // {"c9"}} is saved and processing continues. A second push with "c9" for "u1" finds the
        // id, so no inbox entry is added and nothing is shown.
        if (userCampaigns.contains(campaignId)) {
            isConsumed = true;
        } else {
            userCampaigns.add(campaignId);
            receivedCampaigns.put(campaignUserId, userCampaigns);
            // The whole map is written back so the new id persists. This runs before the
            // notifications-disabled check, so a push counts as received even when no notification
            // is shown.
            storageHolder.storage.set("hs__received_push_campaigns", receivedCampaigns);
            isConsumed = false;
        }

        // Stays null on every path that should show nothing; the display block at the end runs
        // only when this was assigned.
        NotificationCompat.Builder cNBuilder = null;
        if (!isConsumed) {
            // get campaign params from push intent
            String action = intent.getStringExtra("hsp.a");
            // Any of these extras may be null. Of them, only appName and campaignType are
            // null-checked below.
            String destinationId = intent.getStringExtra("hsp.d");
            String alertMessage = intent.getStringExtra("alert");
            String appName = intent.getStringExtra("app_name");
            String campaignType = intent.getStringExtra("category");
            // Holds the five per-action arrays built below. They are read back by key with casts
            // when the notification is built, so the keys in put and get must match.
            final Map<String, Object> actionParams = new HashMap<>();

            // Only the SHOW_INBOX check uses the parsed value; the raw "hsp.a" string is what goes
            // to the pending intents.
            PushAction pushAction = PushAction.fromString(action);

            Resources resources = context.getResources();
            // Two action slots. A null or unknown category leaves every slot at Java defaults: id
            // 0, icon 0, null label and false flags.
            int[] actionIds = new int[2];
            int[] actionIcons = new int[2];
            String[] actionLabels = new String[2];
            boolean[] actionForegroundStatus = new boolean[2];
            boolean[] requiresAuth = new boolean[2];

            if (campaignType != null) {
                // Each category "hsk" gets the id pair n and n+1 with n = 100 + 2 × (k − 1); for
                // example "hs1" gives 100/101 and "hs28" gives 154/155. Slot 0 is foreground and
                // requires auth in every case. Single-button categories (hs7, hs9, hs11, hs13,
                // hs15–hs17, hs20–hs26) still reserve the second id but leave slot 1's label, icon
                // and flags at defaults.
                switch (campaignType) {
                    case "hs1": {
                        actionIds[0] = 100;
                        actionIds[1] = 101;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_yes);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_no);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    // Same buttons as hs1, except that the second action also requires auth.
                    case "hs2": {
                        actionIds[0] = 102;
                        actionIds[1] = 103;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_yes);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_no);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = true;
                        break;
                    }
                    case "hs3": {
                        actionIds[0] = 104;
                        actionIds[1] = 105;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_yes);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_no);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs4": {
                        actionIds[0] = 106;
                        actionIds[1] = 107;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_accept);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_decline);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs5": {
                        actionIds[0] = 108;
                        actionIds[1] = 109;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_accept);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_decline);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs6": {
                        actionIds[0] = 110;
                        actionIds[1] = 111;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_accept);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_decline);
                        actionIcons[0] = R.drawable.hs__cam_action_yes;
                        actionIcons[1] = R.drawable.hs__cam_action_no;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    // In single-button categories like this one, slot 1 gets only its id.
                    case "hs7": {
                        actionIds[0] = 112;
                        actionIds[1] = 113;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_shop_now);
                        actionIcons[0] = R.drawable.hs__cam_action_shop_now;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs8": {
                        actionIds[0] = 114;
                        actionIds[1] = 115;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_shop_now);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_later);
                        actionIcons[0] = R.drawable.hs__cam_action_shop_now;
                        actionIcons[1] = R.drawable.hs__cam_action_later;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs9": {
                        actionIds[0] = 116;
                        actionIds[1] = 117;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_launch);
                        actionIcons[0] = R.drawable.hs__cam_action_launch;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs10": {
                        actionIds[0] = 118;
                        actionIds[1] = 119;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_launch);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_later);
                        actionIcons[0] = R.drawable.hs__cam_action_launch;
                        actionIcons[1] = R.drawable.hs__cam_action_later;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs11": {
                        actionIds[0] = 120;
                        actionIds[1] = 121;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_buy_now);
                        actionIcons[0] = R.drawable.hs__cam_action_shop_now;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs12": {
                        actionIds[0] = 122;
                        actionIds[1] = 123;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_buy_now);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_later);
                        actionIcons[0] = R.drawable.hs__cam_action_shop_now;
                        actionIcons[1] = R.drawable.hs__cam_action_later;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs13": {
                        actionIds[0] = 124;
                        actionIds[1] = 125;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_book_now);
                        actionIcons[0] = R.drawable.hs__cam_action_book_now;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs14": {
                        actionIds[0] = 126;
                        actionIds[1] = 127;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_book_now);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_later);
                        actionIcons[0] = R.drawable.hs__cam_action_book_now;
                        actionIcons[1] = R.drawable.hs__cam_action_later;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs15": {
                        actionIds[0] = 128;
                        actionIds[1] = 129;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_download);
                        actionIcons[0] = R.drawable.hs__cam_action_download;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs16": {
                        actionIds[0] = 130;
                        actionIds[1] = 131;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_share);
                        actionIcons[0] = R.drawable.hs__cam_action_share;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs17": {
                        actionIds[0] = 132;
                        actionIds[1] = 133;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_like);
                        actionIcons[0] = R.drawable.hs__cam_action_like;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs18": {
                        actionIds[0] = 134;
                        actionIds[1] = 135;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_like);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_dislike);
                        actionIcons[0] = R.drawable.hs__cam_action_like;
                        actionIcons[1] = R.drawable.hs__cam_action_dislike;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs19": {
                        actionIds[0] = 136;
                        actionIds[1] = 137;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_like);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_share);
                        actionIcons[0] = R.drawable.hs__cam_action_like;
                        actionIcons[1] = R.drawable.hs__cam_action_share;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    case "hs20": {
                        actionIds[0] = 138;
                        actionIds[1] = 139;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_send_feedback);
                        actionIcons[0] = R.drawable.hs__cam_action_send_feedback;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs21": {
                        actionIds[0] = 140;
                        actionIds[1] = 141;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_chat_now);
                        actionIcons[0] = R.drawable.hs__cam_action_chat_now;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs22": {
                        actionIds[0] = 142;
                        actionIds[1] = 143;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_read_faqs);
                        actionIcons[0] = R.drawable.hs__cam_action_help;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs23": {
                        actionIds[0] = 144;
                        actionIds[1] = 145;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_read_faq);
                        actionIcons[0] = R.drawable.hs__cam_action_help;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs24": {
                        actionIds[0] = 146;
                        actionIds[1] = 147;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_reply);
                        actionIcons[0] = R.drawable.hs__cam_action_reply;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs25": {
                        actionIds[0] = 148;
                        actionIds[1] = 149;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_open_help);
                        actionIcons[0] = R.drawable.hs__cam_action_help;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs26": {
                        actionIds[0] = 150;
                        actionIds[1] = 151;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_rate);
                        actionIcons[0] = R.drawable.hs__cam_action_rate;
                        actionForegroundStatus[0] = true;
                        requiresAuth[0] = true;
                        break;
                    }
                    case "hs27": {
                        actionIds[0] = 152;
                        actionIds[1] = 153;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_rate);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_later);
                        actionIcons[0] = R.drawable.hs__cam_action_rate;
                        actionIcons[1] = R.drawable.hs__cam_action_later;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = false;
                        requiresAuth[0] = true;
                        requiresAuth[1] = false;
                        break;
                    }
                    // The only category whose second action is foreground; both actions require
                    // auth.
                    case "hs28": {
                        actionIds[0] = 154;
                        actionIds[1] = 155;
                        actionLabels[0] = resources.getString(R.string.hs__cam_action_rate);
                        actionLabels[1] = resources.getString(R.string.hs__cam_action_send_feedback);
                        actionIcons[0] = R.drawable.hs__cam_action_rate;
                        actionIcons[1] = R.drawable.hs__cam_action_send_feedback;
                        actionForegroundStatus[0] = true;
                        actionForegroundStatus[1] = true;
                        requiresAuth[0] = true;
                        requiresAuth[1] = true;
                        break;
                    }
                    // Unknown categories leave all slots at defaults, so both addAction calls
                    // below get id 0, icon 0 and a null label, and visibility is left unset.
                    default:
                        break;
                }
            }
            actionParams.put("actionIds", actionIds);
            actionParams.put("actionLabels", actionLabels);
            actionParams.put("actionIcons", actionIcons);
            actionParams.put("foregroundStatus", actionForegroundStatus);
            actionParams.put("requiresAuth", requiresAuth);

            // For SHOW_INBOX the campaign becomes an inbox message. An inbox id is derived from
            // the campaign id, the mapping is stored, and the message is saved for the current
            // user. campaignId is then replaced, so the click and action intents refer to the
            // inbox message.
            if (PushAction.SHOW_INBOX == pushAction) {
                String inboxMessageId = CampaignMessageUtils.createInboxMessageId(campaignId);
                SdkProvider.Holder.instance.storageHolder.mapCampaignId(campaignId, inboxMessageId);
                String expiry = intent.getStringExtra("expires");
                // A null or empty "expires" extra leaves the largest long as the expiry. A present
                // value must be a decimal number, because Long.parseLong otherwise throws
                // NumberFormatException and nothing here catches it.
                long expiryTInSeconds = Long.MAX_VALUE;
                if (!ValueUtils.isEmpty(expiry)) {
                    expiryTInSeconds = Long.parseLong(expiry);
                }
                // The creation time is in whole seconds, matching the expiry: currentTimeMillis()
                // / 1000 turns 5123 ms into 5.
                InboxMessageData inboxMessage = new InboxMessageData(inboxMessageId,
                        destinationId, System.currentTimeMillis() / 1000,
                        expiryTInSeconds);
                CampaignStore.Holder.instance.pushInboxStorage.addMessage(inboxMessage,
                        campaignUserId);
                campaignId = inboxMessageId;
            }

            // The value is a nullable Boolean, and only an explicit true suppresses the
            // notification. The return comes after the received-set update and the inbox save, so
            // both still take effect.
            Boolean areNotificationsDisabled = SdkProvider.Holder.instance.config.disableNotifications;
            if (areNotificationsDisabled != null && areNotificationsDisabled) {
                return;
            }


            // Uses the notification launch source and the possibly replaced campaignId. A null
            // result skips building, so nothing is shown.
            PendingIntent notificationClickIntent = CampaignPendingIntents.createPendingIntent(context,
                    action, destinationId, campaignId, LaunchSource.Values.NOTIFICATION.intValue(), true);
            if (notificationClickIntent != null) {

                // No channel is set on the builder; the campaigns channel is applied to the built
                // notification further down.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder.setContentText(alertMessage);
                // BigTextStyle shows the full alert when expanded, where the content text alone
                // shows one collapsed line.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alertMessage));
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                builder.setContentIntent(notificationClickIntent);

                // These are the same array objects put into actionParams above, because HashMap
                // returns the stored references.
                int[] actionIds1 = (int[]) actionParams.get("actionIds");
                int[] actionIcons1 = (int[]) actionParams.get("actionIcons");
                String[] actionLabels1 = (String[]) actionParams.get("actionLabels");

                boolean[] actionsRequireForeground1 = (boolean[]) actionParams.get("foregroundStatus");
                boolean[] requiresAuth1 = (boolean[])
                        actionParams.get("requiresAuth");

                // Slot 1 goes to addAction before slot 0, so swapping these calls changes the
                // order in which the two actions reach the builder. Both calls pass the original
                // push intent and the current campaignId.
                builder = CampaignPendingIntents.addAction(builder, context, intent,
                        actionIds1[1], actionIcons1[1], actionLabels1[1], campaignId,
                        actionsRequireForeground1[1]);

                builder = CampaignPendingIntents.addAction(builder, context, intent,
                        actionIds1[0], actionIcons1[0], actionLabels1[0], campaignId,
                        actionsRequireForeground1[0]);

                // Set to private when at least one of the two actions has requiresAuth set.
                if (requiresAuth1[0] || requiresAuth1[1]) {
                    // Every listed category sets requiresAuth[0], so only a null or unknown
                    // category skips this.
                    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                }

                // The title falls back to the application name when the push has no "app_name"
                // extra.
                if (appName != null) {
                    builder.setContentTitle(appName);
                } else {
                    builder.setContentTitle(AndroidUtils.getApplicationName(context));
                }

                // A configured small icon takes precedence; otherwise the app's own icon resource
                // is used.
                Integer smallIcon = SdkProvider.Holder.instance.config.notificationIcon;
                if (smallIcon == null) {
                    smallIcon = AppInfoUtils.getAppIcon(context);
                }
                builder.setSmallIcon(smallIcon.intValue());

                Integer largeIcon = SdkProvider.Holder.instance.config.largeNotificationIcon;
                if (largeIcon != null) {
                    // decodeResource returns null when the resource can't be decoded as a bitmap,
                    // and the large icon is then skipped.
                    Bitmap largeIconBitMap = BitmapFactory.decodeResource(context.getResources(), largeIcon.intValue());
                    if (largeIconBitMap != null) {
                        builder.setLargeIcon(largeIconBitMap);
                    }
                }

                Uri defaultSoundUri = null;
                Integer notificationSound = SdkProvider.Holder.instance.config.notificationSound;
                if (notificationSound != null) {
                    defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notificationSound);
                }

                // Vibration defaults need the VIBRATE permission, so each branch below drops
                // vibration when it isn't granted. With no custom sound, a granted permission
                // gives DEFAULT_ALL; otherwise only sound and lights are set.
                boolean isVibrateAllowed = AndroidUtils.isPermissionGranted(context, Manifest.permission.VIBRATE);
                if (defaultSoundUri == null) {
                    if (isVibrateAllowed) {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    // With a custom sound, DEFAULT_SOUND is left out, because that flag would make
                    // the platform default sound replace the URI just set.
                    builder.setSound(defaultSoundUri);
                    if (isVibrateAllowed) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }

                // Assigning the builder here is what lets the display step run.
                cNBuilder = builder;
            }
        }
        // Campaign logic ends

        // Call display
        if (cNBuilder != null) {
            String webNotificationId = CampaignPendingIntents.getNotificationId(intent);
            Notification notification = cNBuilder.build();

            // applyChannel returns a Notification, and that result replaces the built one before
            // display.
            notification = new NotificationHelper(context).applyChannel(notification,
                    NotificationHelper.Channel.CAMPAIGNS);

            AndroidUtils.showNotification(context, webNotificationId, notification);
        }
    }

    @Override
    public final void setDeviceId(Context context, String deviceId) {
        // Stores the device id as a device property, then records a sync status of 1 for
        // "data_type_device". Both updates go through the shared CampaignsManager and not through
        // this object.
        UserDataController userDataController = CampaignsManager.Holder.instance.userDataController;
        userDataController.deviceProperties.setProperty(DataKeys.Device.DEVICE_ID, deviceId);
        userDataController.syncController.setSyncStatus("data_type_device", 1);
    }

    /**
     * Inbox observer callbacks: each forwards one storage event to the static listener, or drops
     * it when none is set. SetListenerRunnable registers this instance as the observer.
     */
    @Override
    public final void onInboxMessageAdded(InboxMessage inboxMessage) {
        if (listener != null) {
            listener.inboxMessageAdded(inboxMessage);
        }
    }

    @Override
    public final void onInboxMessageMarkedAsSeen(String id) {
        if (listener != null) {
            listener.inboxMessageMarkedAsSeen(id);
        }
    }

    @Override
    public final void onInboxMessageMarkedAsRead(String id) {
        if (listener != null) {
            listener.inboxMessageMarkedAsRead(id);
        }
    }

    @Override
    public final void onInboxMessageDeleted(String id) {
        if (listener != null) {
            listener.inboxMessageDeleted(id);
        }
    }

    @Override
    public final void onCoverImageDownloaded(String id) {
        if (listener != null) {
            listener.coverImageDownloaded(id);
        }
    }

    @Override
    public final void onIconImageDownloaded(String id) {
        if (listener != null) {
            listener.iconImageDownloaded(id);
        }
    }

    @Override
    public final boolean setCampaignFilter(String filter, String secondaryFilter,
                                           String filterAttribute) {
        boolean result = false;
        UserController userController = CampaignsManager.Holder.instance.userController;
        // List.contains matches null to a null element, so a null filter, an empty string and the
        // literal text "null" all log out, and the method returns false.
        if (Arrays.asList(new String[]{null, "", "null"}).contains(filter)) {
            userController.logout();
        } else {
            // Login runs asynchronously, with the secondary filter and attribute passed through
            // unchanged. A true result only means the task was submitted, not that login
            // succeeded.
            userController.executor.runAsync(new LoginTask(userController, userController, filter,
                    secondaryFilter, filterAttribute));
            result = true;
        }
        return result;
    }

    /**
     * Applies the configuration map to the shared SdkConfig and saves most values to its storage.
     * Every read calls configuration.get directly, so the map must be non-null. A key of the wrong
     * type is treated as missing. For font, orientation, sdkType, branding and animations, a
     * missing value resets to a default. For notificationSound, notificationIcon,
     * campaignsNotificationChannelId and largeNotificationIcon, it leaves the current config field
     * untouched.
     */
    @Override
    public final void initializeSdk(Application application, String apiKey, String domainName,
                                    String platformId, Map<String, Object> configuration) {
        Providers.campaignsProvider = new CampaignsProviderImpl();
        // Singletons are touched here so that they are created during initialization
        CoreManager coreManager = CoreManager.Holder.instance;
        CampaignStore campaignStore = CampaignStore.Holder.instance;
        SdkProvider sdkProvider = SdkProvider.Holder.instance;
        Object enableInboxPolling = configuration.get("enableInboxPolling");
        // Polling defaults to true when the key is absent or not a Boolean; for example, the
        // string "false" still gives true.
        boolean isInboxPollingEnabled = enableInboxPolling instanceof Boolean ? ((Boolean) enableInboxPolling).booleanValue() : true;
        SdkConfig pollingConfig = sdkProvider.config;
        // Chained assignment: the config field and the stored entry receive the same boxed
        // Boolean.
        Boolean pollingValue = pollingConfig.enableInboxPolling = isInboxPollingEnabled;
        pollingConfig.storage.set("enableInboxPolling", pollingValue);
        LifecycleManager lifecycleManager = LifecycleManager.Holder.instance;
        CampaignsManager campaignsManager = CampaignsManager.Holder.instance;
        SessionManager sessionManager = SessionManager.Holder.instance;
        // isConfigured runs before the new key, domain and platform id are assigned below, so it
        // reflects the config as it stood before this call. Moving the check after those
        // assignments would change the first-launch flag.
        if (SdkProvider.Holder.instance.config.isConfigured()) {
            SdkProvider.Holder.instance.storageHolder.setFirstLaunch(Boolean.valueOf(false));
        } else {
            SdkProvider.Holder.instance.storageHolder.setFirstLaunch(Boolean.valueOf(true));
        }
        SdkConfig sdkConfig = SdkProvider.Holder.instance.config;
        sdkConfig.apiKey = apiKey;
        sdkConfig.domainName = domainName;
        sdkConfig.platformId = platformId;
        // A domain or platform id that fails validation is cleared to null before saving, so
        // storage gets null for it. Null inputs skip validation and are saved as null.
        if (sdkConfig.domainName != null && !InputValidator.isValidDomain(sdkConfig.domainName)) {
            sdkConfig.domainName = null;
        }
        if (sdkConfig.platformId != null && !InputValidator.isValidPlatformId(sdkConfig.platformId)) {
            sdkConfig.platformId = null;
        }
        // The API key is saved as given, without validation.
        sdkConfig.storage.set("apiKey", sdkConfig.apiKey);
        sdkConfig.storage.set("domainName", sdkConfig.domainName);
        sdkConfig.storage.set("platformId", sdkConfig.platformId);
        Object font = configuration.get("font");
        // A non-String font, including a missing one, clears the font by passing null.
        if (font instanceof String) {
            String fontPath = (String) font;
            SdkProvider.Holder.instance.config.setFont(fontPath);
        } else {
            SdkProvider.Holder.instance.config.setFont(null);
        }
        Object notificationSound = configuration.get("notificationSound");
        // Only an Integer resource id is applied. Otherwise the existing sound setting stays, and
        // the same rule holds for the icon, channel id and large icon below.
        if (notificationSound != null && notificationSound instanceof Integer) {
            SdkConfig config = SdkProvider.Holder.instance.config;
            config.notificationSound = (Integer) notificationSound;
            config.storage.set("notificationSound", config.notificationSound);
        }
        Object notificationIcon = configuration.get("notificationIcon");
        if (notificationIcon != null && notificationIcon instanceof Integer) {
            SdkConfig config = SdkProvider.Holder.instance.config;
            config.notificationIcon = (Integer) notificationIcon;
            config.storage.set("notificationIcon", config.notificationIcon);
        }
        Object channelId = configuration.get("campaignsNotificationChannelId");
        if (channelId instanceof String) {
            SdkConfig config = SdkProvider.Holder.instance.config;
            String channel = config.campaignsNotificationChannelId = (String) channelId;
            config.storage.set("campaignsNotificationChannelId", channel);
        }
        Object largeNotificationIcon = configuration.get("largeNotificationIcon");
        if (largeNotificationIcon != null && largeNotificationIcon instanceof Integer) {
            SdkConfig config = SdkProvider.Holder.instance.config;
            // Reads the key a second time; it yields the same Integer checked above.
            config.largeNotificationIcon = (Integer) configuration.get("largeNotificationIcon");
            config.storage.set("largeNotificationIcon", config.largeNotificationIcon);
        }
        // Orientation falls back to unspecified when the value is not an Integer.
        Object screenOrientation = configuration.get("screenOrientation");
        if (screenOrientation instanceof Integer) {
            SdkProvider.Holder.instance.config.setScreenOrientation((Integer) screenOrientation);
        } else {
            SdkProvider.Holder.instance.config.setScreenOrientation(Integer.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
        Object sdkType = configuration.get("sdkType");
        // The SDK type falls back to "android" when the key is absent or not a String.
        if (sdkType != null && sdkType instanceof String) {
            campaignsManager.userDataController.setSdkType((String) sdkType);
        } else {
            campaignsManager.userDataController.setSdkType("android");
        }
        Object disableBranding = configuration.get("disableHelpshiftBranding");
        // The branding and animation flags fall back to false unless an explicit Boolean is given.
        if (disableBranding != null && disableBranding instanceof Boolean) {
            SdkProvider.Holder.instance.config.setDisableHelpshiftBranding((Boolean) disableBranding);
        } else {
            SdkProvider.Holder.instance.config.setDisableHelpshiftBranding(Boolean.valueOf(false));
        }
        Object disableAnimations = configuration.get("disableAnimations");
        if (disableAnimations instanceof Boolean) {
            SdkProvider.Holder.instance.config.setDisableAnimations((Boolean) disableAnimations);
        } else {
            SdkProvider.Holder.instance.config.setDisableAnimations(false);
        }
    }

    public static boolean setUserProperty(final String key, final Object value) {
        // Runs synchronously on the API executor so the caller gets the validation result. The
        // property itself is applied later by the serial AddPropertyTask.
        return ApiExecutorFactory.Holder.instance.runSync(new TaskRunner.ResultTask<Boolean>() {
            @Override
            public final void run() {
                UserController userController = CampaignsManager.Holder.instance.userController;
                PropertyValue propertyValue = new PropertyValue(value);
                // A failed validation is logged but does not stop AddPropertyTask from being
                // queued; the task receives the flag.
                boolean success = InputValidator.isValidPropertyKey(key);
                if (!success) {
                    HSLogger.log("Helpshift_UserControl", "Invalid property : Key : " + key + ", Value : " + propertyValue,
                            null, null);
                }
                userController.executor.runSerial(new AddPropertyTask(userController, success, key, propertyValue,
                        userController));
                // The return value reflects only key validity, which is known before the serial
                // task runs. For example, an invalid key is logged, the task is queued with false,
                // and false is returned.
                result = success;
            }
        }).getResult();
    }
}
