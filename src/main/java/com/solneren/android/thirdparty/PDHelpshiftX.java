/*
 * Wraps the Helpshift support SDK. The static Install builds notification and logging settings
 * and, on API 24 and later, passes them to c.t, setting the shared static mActive flag on success.
 * Calls such as init, login and logout return early unless mActive is set and e5.a_2.c() is true,
 * then queue work on e5.a_2.y.q. The show methods turn player stats into a contact-form config
 * through generateHelpshiftConfig, whose privacy entry reads the flag set by setUnderage, so that
 * call has to come first. Unread counts arrive through onEventOccurred and are read back by
 * countUnreadSupportMessages.
 */
package com.solneren.android.thirdparty;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;

import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.UnsupportedOSVersionException;
import com.solneren.android.core.PDMainActivity;

import d9.g;

import java.util.HashMap;
import java.util.Map;

import k9.b_2;

import w4.c;

public class PDHelpshiftX {

    private static final String TAG = "#PDHelpshift";

    /**
     * Static so that Install, itself static, can set it and every instance and
     * registerPushTokenString read the same value. It stays false below API 24 or when c.t throws
     * UnsupportedOSVersionException.
     */
    public static boolean mActive = false;
    public static boolean mLogging = false; // Enables Helpshift SDK logging
    /**
     * Copied into the fullPrivacy entry each time generateHelpshiftConfig runs, so setUnderage
     * only affects screens opened after it.
     */
    boolean mIsUnderAge = false;

    PDMainActivity mActivity;
    /**
     * Last count delivered to onEventOccurred; 0 until the first such event.
     */
    private int unreadSupportMessage = 0;


    /**
     * Only keeps the activity; SDK setup happens in the static Install.
     */
    public PDHelpshiftX(PDMainActivity activity, String secretKey, String id, String domain) {
        mActivity = activity;
    }

    public static void Install(Application app, String secretKey, String id, String domain) {

        HashMap<String, Object> config = new HashMap<>();
        // getIdentifier looks resources up by name in the app's package and yields 0 when none
        // exists, so a missing notif_icon or icon goes into the config as 0.
        config.put("notificationIcon", app.getBaseContext().getResources().getIdentifier("notif_icon", "drawable", app.getBaseContext().getPackageName()));
        config.put("notificationLargeIcon", app.getBaseContext().getResources().getIdentifier("icon", "mipmap", app.getBaseContext().getPackageName()));
        // Reads the static mLogging at call time, so it has to be set before Install to take
        // effect.
        config.put("enableLogging", mLogging);
        config.put("enableInAppNotification", false);

        // Below API 24 nothing is passed to c.t and mActive keeps its current value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            try {
                c.t(app, domain, id, config);
                mActive = true;
            } catch (UnsupportedOSVersionException uosve) {
                uosve.printStackTrace();
                mActive = false;
            }
        }
    }

    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason helpshiftAuthenticationFailureReason) {
    }

    /**
     * Only receivedUnreadMessageCount is handled; other names fall through the switch. The map
     * must hold an Integer under count and a Boolean under fromCache, because a missing entry
     * makes the unboxing casts throw NullPointerException.
     */
    public void onEventOccurred(@NonNull String s, Map<String, Object> map) {

        switch (s) {
            case "receivedUnreadMessageCount":

                int count = (int) map.get("count");
                boolean fromCache = (boolean) map.get("fromCache");

                // Either source overwrites the stored count with the latest value.
                if (fromCache) {
                    //this data is cached
                    //e.g. user launched the app when device was offline
                    unreadSupportMessage = count;
                } else {
                    //this data was fetched from the server
                    //e.g. user resumed the app
                    unreadSupportMessage = count;
                }
        }
    }

    /**
     * Builds the config handed to the FAQ screens; each extra contact field goes in as a small map
     * holding a type and a value.
     */
    private Map<String, Object> generateHelpshiftConfig(@NonNull String uid, @NonNull String name, String tags, int lifetimeValue, int lastPurchaseDate, int totalGames, int installDate, int pushPermissions, int ageGate, int mvt) {

        Map<String, Object> extraContactFields = new HashMap<>();

        Map<String, Object> installDateTimeStamp =  new HashMap<>();
        installDateTimeStamp.put("type", "date");
        // Scales by 1000 in long arithmetic, so 1,000 becomes 1,000,000 and large inputs don't
        // overflow int.
        installDateTimeStamp.put("value", installDate * 1000L);
        extraContactFields.put("install_date", installDateTimeStamp);

        // 0 for non-payers, up to 8 for the highest lifetime value
        int calculatedTier = lifetimeValue > 100000 ? 8 : lifetimeValue > 50000 ? 7 : lifetimeValue > 10000 ? 6 : lifetimeValue > 5000 ? 5 : lifetimeValue > 1000 ? 4 : lifetimeValue > 500 ? 3 : lifetimeValue > 100 ? 2 : lifetimeValue > 0 ? 1 : 0;
        // Thresholds are strict: 5000 lands in Tier 4 and 5001 in Tier 5, while zero or negative
        // values give Tier 0. The label is stored as text such as Tier 4.
        Map<String, Object> tier = new HashMap<>();
        tier.put("type", "dropdown");
        tier.put("value", "Tier " + calculatedTier);
        extraContactFields.put("tier", tier);

        Map<String, Object> lifetime_value = new HashMap<>();
        lifetime_value.put("type", "number");
        lifetime_value.put("value", lifetimeValue);
        extraContactFields.put("lifetimevalue", lifetime_value);

        Map<String, Object> total_games = new HashMap<>();
        total_games.put("type", "number");
        total_games.put("value", totalGames);
        extraContactFields.put("total_games", total_games);

        Map<String, Object> age_gate_flag = new HashMap<>();
        age_gate_flag.put("type", "number");
        age_gate_flag.put("value", ageGate);
        extraContactFields.put("agegate", age_gate_flag);

        Map<String, Object> mvt_flag = new HashMap<>();
        mvt_flag.put("type", "number");
        mvt_flag.put("value", mvt);
        extraContactFields.put("mvt", mvt_flag);

        // The initial value is replaced on every branch. Example: pushPermissions 1 gives NEVER
        // even for a payer; pushPermissions 0 with lifetimeValue 250 gives ALWAYS; 0 and 0 give
        // AFTER_VIEWING_FAQS.
        String logicMode = "ALWAYS";

        if (pushPermissions != 0) {
            logicMode = "NEVER";
        } else
        if (lifetimeValue > 0) {
            logicMode = "ALWAYS";
        } else {
            logicMode = "AFTER_VIEWING_FAQS";
        }

        Map<String, Object> config = new HashMap<>();
        config.put("enableContactUs", logicMode);
        // tags must not be null; splitting on semicolons turns a;b into two tags, and an empty
        // string into one empty tag.
        config.put("tags", tags.split(";"));
        config.put("fullPrivacy", mIsUnderAge);
        config.put("customIssueFields", extraContactFields);

        return config;
    }

    /**
     * Static counterpart of registerDeviceToken for callers without an instance; both hand the
     * token to c.z only while mActive is set.
     */
    public static void registerPushTokenString(String token) {

        if (mActive)
            c.z(token);
    }

    public void registerDeviceToken(String token) {

        if (!mActive)
            return;

        c.z(token);
    }

    /**
     * Unlike init, this checks only e5.a_2.c(), not mActive, before queuing an h5.c task with
     * argument 2 on helpshiftSDK.q. It returns nothing; countUnreadSupportMessages reports
     * whatever onEventOccurred last stored.
     */
    public void refreshInbox () {

        if(!e5.a_2.c()) {
            return;
        }

        g.K("Helpshift", "requestUnreadMessageCount is called with shouldFetchFromServer = true", null);
        e5.a_2 helpshiftSDK = e5.a_2.y;
        helpshiftSDK.q.l(new h5.c(helpshiftSDK, 2));
    }

    public int countUnreadSupportMessages() {
        return unreadSupportMessage;
    }

    public void setUnderage(boolean bUnderage) {
        mIsUnderAge = bUnderage;
    }

    /**
     * Needs both mActive and e5.a_2.c(); the queued j5.a_2 task is built with this instance.
     */
    public void init() {

        if (!mActive)
            return;

        if (!e5.a_2.c()) {
            return;
        }

        g.K("Helpshift", "setHelpshiftEventsListener() is called: " + this, null);
        //Setting events listener.
        e5.a_2.y.q.l(new j5.a_2(this, 12));
    }

    /**
     * userId is always sent; userEmail and userName are added only when non-null and non-empty, so
     * null and an empty string behave the same.
     */
    public void login(@NonNull String userId, @NonNull String userName, String userEmail) {

        if (!mActive)
            return;

        Map<String, String> configMap = new HashMap<>();
        configMap.put("userId", userId);

        // Optional. Pass the user email and name to identify/create a user based on.
        if (userEmail != null && userEmail.length() != 0)
            configMap.put("userEmail", userEmail);

        if (userName != null && userName.length() != 0)
            configMap.put("userName", userName);

        e5.a_2 helpshiftSDK = e5.a_2.y;

        // Nothing happens when b_2.x rejects the map or e5.a_2.c() is false. A login made while
        // helpshiftSDK.f.o is set is logged and dropped instead of queued.
        if(!b_2.x(configMap) && e5.a_2.c()) {

            if(helpshiftSDK.f.o.get()) {
                // <editor-fold defaultstate="collapsed" desc="Logging">
                g.K("Helpshift", "login call already in progress", null);
                // </editor-fold>
            } else {
                // Validation and b_2.J work on this copy, and the copy is what the queued v1.b_2
                // task receives.
                final Map<String, String> sanitizedConfig = new HashMap<>(configMap);

                // A failed userId/userEmail check ends the call with only a log entry; no task is
                // queued.
                if (!b_2.Q(sanitizedConfig.get("userId"), sanitizedConfig.get("userEmail"))) {
                    // <editor-fold defaultstate="collapsed" desc="Logging">
                    g.M("Helpshift", "userId/userEmail validation failed, skipping login." , null);
                    // </editor-fold>
                    return;
                }

                b_2.J(sanitizedConfig);

                // <editor-fold defaultstate="collapsed" desc="Logging">
                g.K("Helpshift", "Logging in the user: " + sanitizedConfig, null);
                // </editor-fold>
                helpshiftSDK.q.l(new v1.b_2(16, helpshiftSDK, sanitizedConfig));
            }
        }
    }

    /**
     * Same guards as init, then queues an h5.c task with argument 1 on helpshiftSDK.q.
     */
    public void logout()
    {
        if (!mActive)
            return;

        if(!e5.a_2.c()) {
            return;
        }

        g.K("Helpshift", "Logging out the user", null);

        e5.a_2 helpshiftSDK = e5.a_2.y;
        helpshiftSDK.q.l(new h5.c(helpshiftSDK, 1));
    }

    /**
     * Does not check mActive, unlike showFAQSection. A publishId of -1 hands the config straight
     * to c.B, skipping the e5.a_2.c() check. Any other id is turned into a string and checked by
     * b_2.w, and it is queued with q.k only after helpshiftSDK.f.w() runs.
     */
    public void showFAQSingle(@NonNull String playerUid, @NonNull String playerName, @NonNull String tags, String faqSection, int publishId, int lifetimeValue, int lastPurchaseDate, int totalGames, int installDate, int pushPermissions, int ageGate, int mvt) {

        Map<String, Object> config = generateHelpshiftConfig(playerUid, playerName, tags, lifetimeValue, lastPurchaseDate, totalGames, installDate, pushPermissions, ageGate, mvt);
        String publishIdString = String.valueOf(publishId);

        if (publishId == -1) {
            c.B(mActivity, config);
            return;
        }

        boolean isProactive = false;

        PDMainActivity activity = mActivity;
        if(!e5.a_2.c()) {
            return;
        }
        // <editor-fold defaultstate="collapsed" desc="Logging">
        g.K("Helpshift", "showSingleFAQ() is called with publishId" + publishIdString + " & config: " + config + " \n Is proactive? : " + isProactive, null);
        // </editor-fold>
        if (b_2.w(publishIdString)) {
            g.M("Helpshift", "Invalid FAQ ID. Ignoring call to showSingleFAQ API.", null);
            return;
        }
        e5.a_2 helpshiftSDK = e5.a_2.y;
        helpshiftSDK.f.w();
        helpshiftSDK.q.k(new w4.b_2(activity, config, publishIdString, 1));
    }

    public void showFAQSection(@NonNull String playerUid, @NonNull String playerName, @NonNull String tags, String faqSection, int sectionId, int lifetimeValue, int lastPurchaseDate, int totalGames, int installDate, int pushPermissions, int ageGate, int mvt) {

        // When inactive, no config is built and the web help page opens. A non-empty faqSection is
        // appended as the s parameter, while null or empty opens the page without it; sectionId
        // plays no part on this path.
        if (!mActive) {
            // Helpshift isn't active: open the FAQ web page instead.
            if (faqSection != null && faqSection.length() > 0)
                mActivity.getNativeMethods().JAVA_OpenURL("https://helpdesk.example/a/app/?p=android&s=" + faqSection);
            else
                mActivity.getNativeMethods().JAVA_OpenURL("https://helpdesk.example/a/app/?p=android");

            return;
        }

        Map<String, Object> config = generateHelpshiftConfig(playerUid, playerName, tags, lifetimeValue, lastPurchaseDate, totalGames, installDate, pushPermissions, ageGate, mvt);

        // showFAQ passes -1 for no particular section: the config goes to c.B and the section
        // checks below are skipped.
        if (sectionId == -1) {
            c.B(mActivity, config);
            return;
        }

        boolean isProactive = false;
        String sectionIdString = String.valueOf(sectionId);

        PDMainActivity activity = mActivity;
        if(!e5.a_2.c()) {
            return;
        }
        // <editor-fold defaultstate="collapsed" desc="Logging">
        g.K("Helpshift", "showFAQSection is called with sectionId" + sectionIdString + " & config: " + config + " \n Is proactive? : " + isProactive, null);
        // </editor-fold>
        if (b_2.w(sectionIdString)) {
            g.M("Helpshift", "Invalid FAQ Section ID. Ignoring call to showFAQSection API.", null);
            return;
        }
        e5.a_2 helpshiftSDK = e5.a_2.y;
        helpshiftSDK.f.w();
        helpshiftSDK.q.k(new w4.b_2(activity, config, sectionIdString, 0));
    }

    /**
     * Opens the section screen with no section. When inactive this lands on the plain web page;
     * otherwise it takes the c.B path for -1.
     */
    public void showFAQ(@NonNull String playerUid, @NonNull String playerName, @NonNull String tags, int lifetimeValue, int lastPurchaseDate, int totalGames, int installDate, int pushPermissions, int ageGate, int mvt) {
        showFAQSection(playerUid, playerName, tags, null, -1, lifetimeValue, lastPurchaseDate, totalGames, installDate, pushPermissions, ageGate, mvt);
    }

}
