package com.solneren.android.thirdparty;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.helpshift.campaigns.InboxManager;
import com.helpshift.campaigns.ShowInboxRunnable;
import com.helpshift.campaigns.ShowMessageRunnable;
import com.helpshift.campaigns.InboxCountTask;
import com.helpshift.campaigns.SetListenerRunnable;
import com.helpshift.campaigns.delegates.CampaignsListener;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.models.StoredInboxMessage;
import com.helpshift.Core;
import com.helpshift.InitializeAppRunnable;
import com.helpshift.InitializeSdkRunnable;
import com.helpshift.RegisterDeviceTokenRunnable;
import com.helpshift.LoginRunnable;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Metadata;
import com.helpshift.support.config.ConfigMapper;
import com.helpshift.support.SupportApi;
import com.helpshift.support.ShowSectionWithParamsRunnable;
import com.helpshift.support.ShowSingleFaqRunnable;
import com.helpshift.util.concurrent.ApiExecutor;
import com.helpshift.util.concurrent.ApiExecutorFactory;
import com.helpshift.util.InputValidator;
import com.helpshift.util.ValueUtils;
import com.solneren.android.core.PDMainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around the Helpshift SDK: install, login, support and FAQ screens and the campaigns inbox.
 */

@SuppressWarnings("unused")
public class PDHelpshift implements CampaignsListener
{
    // region PRIVATES
    
    // Data members
    private static final String TAG = "#PDHelpshift";
    private PDMainActivity mActivity;
    private Metadata userMetadata;
    /**
     * Cached snapshot of the campaigns inbox, set only by countAllMessages. The pIndex arguments
     * of deleteInboxMessage, seenInboxMessage and getInboxMessageData index into this list, so
     * countAllMessages must run first.
     */
    private List<? extends InboxMessage> mInboxMessages;
    
    // endregion PRIVATES
    
    // Constructor
    public PDHelpshift(PDMainActivity pActivity, String inAppAPIKey, String inAppDomainName, String inAppID)
    {
        mActivity = pActivity;
        
        // Registers this instance for the campaigns inbox callbacks
        ApiExecutorFactory.Holder.instance.runSync(new SetListenerRunnable(this));
    }
    
    // region HELPSHIFT CALLBACKS
    
    @Override
    public void inboxMessageAdded(InboxMessage message)
    {
        new StringBuilder("inboxMessageAdded ").append(message.b());
    }
    
    @Override public void inboxMessageMarkedAsSeen(String s)
    {
    }
    
    @Override public void inboxMessageMarkedAsRead(String s)
    {
    }
    
    @Override public void iconImageDownloaded(String s)
    {
    }
    
    @Override public void coverImageDownloaded(String s)
    {
    }
    
    @Override public void inboxMessageDeleted(String s)
    {
    }
    
    // endregion HELPSHIFT CALLBACKS
    
    // region PUBLIC METHODS
    
    /**
     * Adds a custom user property, which then can be used in campaigns
     *
     * @param pTagName The tag name
     * @param pTagValue The tag value
     */
    public void addPropertyInt(String pTagName, int pTagValue)
    {
        new StringBuilder("addPropertyInt ").append(pTagName).append("=").append(pTagValue);
        com.helpshift.campaigns.CampaignsApi.setUserProperty(pTagName, Long.valueOf(pTagValue));
    }
    
    /**
     * Adds a custom user property, which then can be used in campaigns
     *
     * @param pTagName The tag name
     * @param pTagValue The tag value
     */
    public void addPropertyString(String pTagName, String pTagValue)
    {
        new StringBuilder("addPropertyString ").append(pTagName).append("=").append(pTagValue);
        com.helpshift.campaigns.CampaignsApi.setUserProperty(pTagName, pTagValue);
    }
    
    /**
     * Counts messages in the inbox
     *
     * @return Count of messages in inbox
     */
    public int countAllMessages()
    {
        InboxManager inboxManager = InboxManager.getInstance(); // singleton
        inboxManager.messages = inboxManager.getInboxMessages();
        // This holds the same list object as the manager's field, not a copy, so later removals
        // through inboxManager.messages show up here too.
        mInboxMessages = inboxManager.messages;
        
        return mInboxMessages.size();
    }
    
    /**
     * Wrapper for Helpshift - gets the unread message count from a background task and returns the result
     */
    public int countUnreadMessages()
    {
        return ApiExecutorFactory.Holder.instance.runSync(new InboxCountTask()).getResult();
    }
    
    /**
     * Removes a message from the inbox by index
     *
     * @param pIndex Index of the message to remove
     */
    public void deleteInboxMessage(int pIndex)
    {
        // Fetch inbox
        InboxManager inboxManager = InboxManager.getInstance(); // singleton
        
        // Get message
        String messageId = mInboxMessages.get(pIndex).getIdentifier();
        
        // Check that at least a valid message is returned
        if (TextUtils.isEmpty(messageId) || inboxManager.messages == null)
        {
            return;
        }
        
        // Find the message with the message id
        InboxMessage itemWithId = null;
        // The index is turned into a message id from the snapshot and then matched by id in the
        // manager's live list. This still finds the right item if the two lists differ in order.
        for (Iterator<? extends InboxMessage> it = inboxManager.messages.iterator(); it.hasNext(); )
        {
            InboxMessage msgItem = it.next();
            // Every inbox entry must be a StoredInboxMessage, or this cast throws
            // ClassCastException.
            StoredInboxMessage msg = (StoredInboxMessage) msgItem;
            if (messageId.equals(msg.identifier))
            {
                itemWithId = msgItem;
                break;
            }
        }
        
        // Remove the found item
        if (itemWithId != null)
        {
            // If countAllMessages was the last to set inboxManager.messages, this also removes the item
            // from mInboxMessages. Every later index then shifts down by one; after deleting index
            // 2, the old index 3 becomes 2.
            inboxManager.messages.remove(itemWithId);
            // The same messageId then goes to the manager's store and to the campaigns call below.
            // The in-memory removal comes first.
            inboxManager.inboxStorage.deleteMessage(messageId);
            com.helpshift.campaigns.controllers.CampaignsManager.Holder.instance.eventLog.log(com.helpshift.campaigns.models.InboxEvent.Type.e, messageId, false);
        }
    }
    
    /**
     * Returns messages content by index and requested content part (body or title)
     *
     * @param pIndex Index of the message
     * @param pType Type of the message part (body or title) to return
     * @return Content of message
     */
    public String getInboxMessageData(int pIndex, int pType)
    {
        // Returned unchanged when the snapshot is missing or pType is neither 1 nor 2.
        String output = "";
        
        // Check that inbox and messages exist
        if (mInboxMessages == null)
        {
            return output;
        }
        
        // Data type to return
        if (pType == 1)
        {
            output = mInboxMessages.get(pIndex).b();
        }
        
        else if (pType == 2)
        {
            output = mInboxMessages.get(pIndex).a();
        }
        
        // Truncates the content to at most 1022 characters
        if (output.length() > 1022)
        {
            output = output.substring(0, 1022);
        }
        
        return output;
    }
    
    /**
     * Does nothing; reloading the message texture is not implemented.
     */
    public void loadInboxMessage(int pIndex)
    {
    }
    
    /**
     * Performs login into Helpshift service
     */
    public void login(String pPlayerID, String pDisplayName, String pEmail)
    {
        Core.requireBridge();
        // The player ID, display name and email are handed to a background task. Login finishes
        // after this method returns.
        ApiExecutorFactory.Holder.instance.runSync(new LoginRunnable(pDisplayName, pPlayerID, pEmail));
    }
    
    /**
     * Does nothing.
     */
    public void refreshInbox()
    {
    }
    
    /**
     * Registers the device push token with Helpshift.
     * @param pToken token
     */
    public void registerDeviceToken(String pToken)
    {
        // The application context is passed instead of the activity, so the background task does
        // not hold on to the activity.
        Context context = mActivity.getApplicationContext();
        Core.requireBridge();
        ApiExecutorFactory.Holder.instance.runSync(new RegisterDeviceTokenRunnable(pToken, context));
    }
    
    /**
     * Marks a messages in the inbox as "seen" (read).
     *
     * @param pIndex Index of the message
     */
    public void seenInboxMessage(int pIndex)
    {
        // Get message data
        String messageID = mInboxMessages.get(pIndex).getIdentifier();
        // Helpshift
        ApiExecutorFactory.Holder.instance.runOnMainThread(new ShowMessageRunnable(messageID, mActivity));
    }
    
    /**
     * Does nothing.
     *
     * @param pIndex Index of the message
     */
    public void readInboxMessage(int pIndex)
    {
    }
    
    /**
     * Shows a Helpshift conversation instead of the FAQ
     *
     * @param PlayerId Player ID - can be used for identification
     * @param DisplayName User data as key=value pairs separated by ';'
     * @param TagList List of tags (e.g. status) for the current player
     */
    public void showConv(String PlayerId, String DisplayName, String TagList)
    {
        SupportApi.processInBackground(PlayerId);
        setUserMetadata(PlayerId, DisplayName, TagList);
        com.helpshift.support.SupportConfig.Builder supportConfigBuilder = new com.helpshift.support.SupportConfig.Builder();
        supportConfigBuilder.customMetadata = userMetadata;
        supportConfigBuilder.a = true;
        // This is a substring test that needs the trailing ';'. "vip;payer;" matches, a final
        // "payer" with no ';' does not, and "nonpayer;" also matches. TagList must not be null.
        if (TagList.contains("payer;"))
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.ALWAYS);
        }
        else
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.AFTER_VIEWING_FAQS);
        }
        
        // Unlike the main FAQ path, the built config goes through ConfigMapper.toMap before the screen opens.
        SupportApi.openSupportWithConfig(mActivity, ConfigMapper.toMap(supportConfigBuilder.build()));
    }
    
    /**
     * Shows the Helpshift FAQ screen
     *
     * @param PlayerId Player ID - can be used for identification
     * @param DisplayName User data as key=value pairs separated by ';'
     * @param TagList List of tags (e.g. status) for the current player
     */
    public void showFAQ(String PlayerId, String DisplayName, String TagList)
    {
        showFAQSection(PlayerId, DisplayName, TagList, -1);
    }
    
    /**
     * Shows the Helpshift FAQ screen
     *
     * @param PlayerId Player ID - can be used for identification
     * @param DisplayName User data as key=value pairs separated by ';'
     * @param TagList List of tags (e.g. status) for the current player
     * @param pSectionId Section ID to open (-1 will open the main FAQ screen)
     */
    public void showFAQSection(String PlayerId, String DisplayName, String TagList, int pSectionId)
    {
        SupportApi.processInBackground(PlayerId);

        setUserMetadata(PlayerId, DisplayName, TagList);

        com.helpshift.support.SupportConfig.Builder supportConfigBuilder = new com.helpshift.support.SupportConfig.Builder();
        supportConfigBuilder.customMetadata = userMetadata;
        supportConfigBuilder.a = true;
        if (TagList.contains("payer;"))
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.ALWAYS);
        }
        else
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.AFTER_VIEWING_FAQS);
        }

        // open main FAQ screen?
        if (pSectionId == -1){
            SupportApi.openSupport(mActivity, supportConfigBuilder.build());
        } else {

            // The section id is passed as a decimal string, so 12 becomes "12".
            String locSectionId = String.valueOf(pSectionId);

            Map<String, Object> config = ConfigMapper.toMap(supportConfigBuilder.build());
            ApiExecutorFactory.Holder.instance.runOnMainThread(new ShowSectionWithParamsRunnable(mActivity, locSectionId, config));
        }
    }

    /**
     * Shows a single FAQ question directly
     *
     * @param PlayerId Player ID - can be used for identification
     * @param DisplayName User data as key=value pairs separated by ';'
     * @param TagList List of tags (e.g. status) for the current player
     * @param qnId FAQ question ID
     */
    public void showFAQSingle(String PlayerId, String DisplayName, String TagList, int qnId)
    {
        SupportApi.processInBackground(PlayerId);

        setUserMetadata(PlayerId, DisplayName, TagList);
        com.helpshift.support.SupportConfig.Builder supportConfigBuilder = new com.helpshift.support.SupportConfig.Builder();
        supportConfigBuilder.customMetadata = userMetadata;
        supportConfigBuilder.a = true;
        if (TagList.contains("payer;"))
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.ALWAYS);
        }
        else
        {
            supportConfigBuilder = supportConfigBuilder.setEnableContactUs(SupportApi.LegacySupportApi.AFTER_VIEWING_FAQS);
        }

        // open main FAQ screen?
        if (qnId == -1){
            SupportApi.openSupport(mActivity, supportConfigBuilder.build());
        } else {

            String locQnId = String.valueOf(qnId);

            Map<String, Object> config = ConfigMapper.toMap(supportConfigBuilder.build());
            ApiExecutorFactory.Holder.instance.runOnMainThread(new ShowSingleFaqRunnable(mActivity, locQnId, config));
        }
    }
    
    /**
     * Shows the Helpshift inbox view
     */
    public void showInbox()
    {
        ApiExecutorFactory.Holder.instance.runOnMainThread(new ShowInboxRunnable(mActivity));
    }
    
    // endregion PUBLIC METHODS
    
    // region PRIVATE METHODS
    
    /**
     * Sets user metadata to be transferred to Helpshift - data and tag list
     *
     * @param PlayerId User identifier
     * @param DisplayName User data as key=value pairs separated by ';'
     * @param TagList List of Helpshift tags
     */
    private void setUserMetadata(String PlayerId, String DisplayName, String TagList)
    {
        // User properties
        Map<String, Object> userData = new HashMap<String, Object>();
    
        if (DisplayName != null)
        {
            if (!DisplayName.isEmpty())
            {
                // Parses "key=value" entries separated by ';'. For example, "level=5;name=Bob"
                // gives {level=5, name=Bob}.
                String[] userDataSplit = DisplayName.split(";");
            
                for (int i = 0; i < userDataSplit.length; i++)
                {
                    // "a=b=c" keeps key a with value b and drops the rest. "a=" and "flag" have
                    // fewer than two parts and are skipped. "=x" stores x under the empty key. A
                    // repeated key keeps its last value.
                    String[] userDataSplitItemTemp = userDataSplit[i].split("=");
                
                    // key=value pair
                    if (userDataSplitItemTemp.length > 1)
                    {
                        userData.put(userDataSplitItemTemp[0], userDataSplitItemTemp[1]);
                    }
                }
            }
        }
    
        // Tags splitter
        String[] tags = TagList.split(";");
    
        // Replaced on every show call. Each support screen therefore carries only the data passed
        // to that call.
        userMetadata = new Metadata(userData, tags);
    }
    
    /**
     * Setup Helpshift SDK. please pass the Helpshift configuration data
     * @param pApplication The application to setup
     * @param pHsApiKey Helpshift api key
     * @param pHsDomainName Helpshift domain name
     * @param pHsApplicationID Helpshift application id
     */
    public static void Install(Application pApplication, String pHsApiKey, String pHsDomainName, String pHsApplicationID)
    {
        InstallConfig notificationConfig;
        
        // Set the SDK's static option before installing
        Core.bridge = com.helpshift.CombinedBridge.InstanceHolder.instance;
        
        try
        {
            // Notification icons are specified using the notification config
            InstallConfig.Builder notificationConfigBuilder = new InstallConfig.Builder();
            notificationConfigBuilder.a = true;
            
            // Small icon for notifications
            int resourceSmallIcon = pApplication.getBaseContext().getResources().getIdentifier("notif_icon", "drawable", pApplication.getBaseContext().getPackageName());
            // getIdentifier returns 0 when the resource does not exist. In that case the builder
            // keeps its own default icon.
            if (resourceSmallIcon != Resources.ID_NULL)
            {
                notificationConfigBuilder.notificationIcon = resourceSmallIcon;
            }
            
            // Large icon for notifications
            int resourceBigIconHr = pApplication.getBaseContext().getResources().getIdentifier("icon", "mipmap", pApplication.getBaseContext().getPackageName());
            if (resourceBigIconHr != Resources.ID_NULL)
            {
                notificationConfigBuilder.largeNotificationIcon = resourceBigIconHr;
            }
            
            // The builder fields are passed by position, with f before e. Keep this order when
            // editing.
            notificationConfig = new InstallConfig(notificationConfigBuilder.a, notificationConfigBuilder.notificationIcon, notificationConfigBuilder.largeNotificationIcon,
                    notificationConfigBuilder.d, notificationConfigBuilder.f, notificationConfigBuilder.e,
                    notificationConfigBuilder.g, notificationConfigBuilder.h, notificationConfigBuilder.i,
                    notificationConfigBuilder.j, notificationConfigBuilder.k, notificationConfigBuilder.l);
            
            // Helpshift install options
            Map<String, Object> configs = new HashMap<String, Object>();
            configs.putAll(notificationConfig.toMap());
            
            // Install validation and set up
            Core.requireBridge();
            
            String hsApiKey = pHsApiKey;
            String hsDomainName = pHsDomainName;
            String hsApplicationID = pHsApplicationID;
            
            // Each value is trimmed only when ValueUtils.isEmpty reports false for it, so it guards the trim
            // call.
            hsApiKey = (!ValueUtils.isEmpty(hsApiKey)) ? hsApiKey.trim() : hsApiKey;
            hsDomainName = (!ValueUtils.isEmpty(hsDomainName)) ? hsDomainName.trim() : hsDomainName;
            hsApplicationID = (!ValueUtils.isEmpty(hsApplicationID)) ? hsApplicationID.trim() : hsApplicationID;
            
            // Checks run in a fixed order: api key, then domain, then app id. Only the first
            // failure is reported.
            if (ValueUtils.isEmpty(hsApiKey))
            {
                throw new InstallException("The api key used in the Core.install(application, apiKey, domain, appId) is not valid!");
            }
            else if (!InputValidator.isValidDomain(hsDomainName))
            {
                throw new InstallException("The domain name used in the Core.install(application, apiKey, domain, appId) is not valid!");
            }
            else if (!InputValidator.isValidPlatformId(hsApplicationID))
            {
                throw new InstallException("The app id used in the Core.install(application, apiKey, domain, appId) is not valid!");
            }
            
            // Get instance
            ApiExecutor backgroundExecutor = ApiExecutorFactory.Holder.instance;
            
            // Initialise the SDK in the background
            backgroundExecutor.runAsync(new InitializeAppRunnable(pApplication, hsApiKey, hsDomainName, hsApplicationID, configs));
            // This task gets both the raw parameters and the trimmed values, so both sets reach it
            // unchanged.
            backgroundExecutor.runSync(new InitializeSdkRunnable(pApplication, configs, pHsApiKey, pHsDomainName, pHsApplicationID, hsApiKey, hsDomainName, hsApplicationID));
        } catch (InstallException exception)
        {
            // Invalid install data: Helpshift is not installed
        }
        
    }
    
    // endregion PRIVATE METHODS
}
