/*
 * Tests the support-desk bridge. Each test launches the app through Launch and calls the engine's
 * native-method entry points. It then checks the desk library's singletons (SdkProvider,
 * CampaignsManager, CampaignStore), the static fields of SupportActions and the intents Golf
 * started. Helpers fetch the current desk user, take Golf's next started intent and check which
 * activity it targets, and unpack the serialized "config" map from it. Inbox tests fill the store
 * with `deliverInboxMessageForTest`. Push tests send broadcast intents and drive the Amazon
 * messaging service directly. A login usually comes first, because inbox, property and push state
 * are checked per user identifier.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.controllers.UserController;
import com.helpshift.campaigns.models.InboxMessageData;
import com.helpshift.campaigns.storage.CampaignStore;
import com.helpshift.settings.SdkConfig;
import com.helpshift.settings.SdkProvider;
import com.helpshift.support.SupportActions;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDPushADMReceiveAmazon;
import com.solneren.android.thirdparty.PDHelpshift;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The support desk (PDHelpshift through CampaignsApi and SupportApi). */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private static UserController users() {
        // Read from the singleton on every call, so a login made in between is seen.
        return CampaignsManager.Holder.instance.userController;
    }

    /** The screen Golf started last: its action, id and config. */
    private static Intent screen(Golf golf, Class<?> activity) {
        // Robolectric removes the intent it returns, so successive calls walk through the started
        // activities in order; null means none is left.
        Intent intent = shadowOf(golf).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(Intent intent) {
        // Unchecked: the "config" extra is expected to be a serialized map, and any other type
        // fails here with a ClassCastException.
        return (Map<String, Object>) intent.getSerializableExtra("config");
    }

    /** Install: the application's start installs the desk with the engine's key and app id. */
    @Test
    public void install() {
        // Launching runs the application's start, which installs the desk with the values checked
        // below.
        Launch.app();
        Context context = RuntimeEnvironment.getApplication();
        SdkConfig config = SdkProvider.Holder.instance.config;
        assertEquals("sample-helpshift-key", config.apiKey);
        assertEquals("studio.helpshift.example", config.domainName);
        assertEquals("sample-helpshift-app", config.platformId);
        // getIdentifier returns 0 for an unknown name, so the non-zero check proves the drawable
        // exists before it is compared.
        int icon = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(Integer.valueOf(icon), config.notificationIcon);
        assertEquals("sample-helpshift-app", SupportActions.appId);
        assertEquals("sample-helpshift-key", SupportActions.apiKey);
        assertEquals("studio.helpshift.example", SupportActions.domain);
    }

    /** Install trims its values; an empty key, a bad domain or a bad app id installs nothing. */
    @Test
    public void installTrimsAndRejectsInvalidValues() {
        Application app = RuntimeEnvironment.getApplication();
        // The spaces around each value are trimmed before the value is stored.
        PDHelpshift.Install(app, " key2 ", " desk.example ", " app2 ");
        assertEquals("key2", SdkProvider.Holder.instance.config.apiKey);
        assertEquals("desk.example", SupportActions.domain);
        assertEquals("app2", SupportActions.appId);

        PDHelpshift.Install(app, " ", "desk3.example", "app3");
        PDHelpshift.Install(app, "key3", "not a domain", "app3");
        PDHelpshift.Install(app, "key3", "desk3.example", "app 3!");
        assertEquals("key2", SdkProvider.Holder.instance.config.apiKey);
        assertEquals("desk.example", SupportActions.domain);
        assertEquals("app2", SupportActions.appId);
    }

    /** Login: the player becomes the desk's current user; an empty id logs out. */
    @Test
    public void login() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_HELPSHIFT_login("p1", "Pat", "pat@example.com");
        assertEquals("p1", users().currentUser.identifier);
        assertEquals("Pat", users().currentUser.name);
        assertEquals("pat@example.com", users().currentUser.email);

        // The test only requires that an empty id leaves a current user other than p1.
        nm.JAVA_HELPSHIFT_login("", "Pat", "pat@example.com");
        assertNotEquals("p1", users().currentUser.identifier);
    }

    /** Screens: conversation, FAQ, FAQ section and single FAQ open with the player's data. */
    @Test
    public void screens() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        Class<?> support = com.helpshift.support.activities.ParentActivity.class;

        // Metadata is ';'-separated key=value pairs, and tags are ';'-separated with the trailing
        // empty entry dropped, so "vip;payer;" gives two tags.
        nm.JAVA_HELPSHIFT_showConv("p1", "level=5;name=Bob", "vip;payer;");
        Intent conv = screen(golf, support);
        assertEquals("openSupportWithConfig", conv.getStringExtra("action"));
        assertEquals("ALWAYS", config(conv).get("enableContactUs"));
        Map<String, Object> data = new HashMap<>();
        data.put("level", "5");
        data.put("name", "Bob");
        assertEquals(data, config(conv).get("customMetadata"));
        assertArrayEquals(new String[] {"vip", "payer"}, (String[]) config(conv).get("tags"));
        // The first argument of each screen call ends up in SupportActions.processId.
        assertEquals("p1", SupportActions.processId);

        nm.JAVA_HELPSHIFT_showFAQ("p2", "", "vip;");
        Intent faq = screen(golf, support);
        assertEquals("openSupportWithMap", faq.getStringExtra("action"));
        // The FAQ screen allows contact only after viewing FAQs, while conversation and a section
        // allow it always.
        assertEquals("AFTER_VIEWING_FAQS", config(faq).get("enableContactUs"));
        assertEquals("p2", SupportActions.processId);

        nm.JAVA_HELPSHIFT_showFAQSection("p3", "k=v", "payer;", 12);
        Intent section = screen(golf, support);
        assertEquals("showSectionWithParams", section.getStringExtra("action"));
        // The int section id travels as the string extra "12".
        assertEquals("12", section.getStringExtra("id"));
        assertEquals("ALWAYS", config(section).get("enableContactUs"));
        assertEquals("p3", SupportActions.processId);

        nm.JAVA_HELPSHIFT_showFAQSingle("p4", "k=v", "", 34);
        Intent single = screen(golf, support);
        assertEquals("showSingleFAQWithConfig", single.getStringExtra("action"));
        assertEquals("34", single.getStringExtra("id"));
        assertEquals(new HashMap<>(Map.of("k", "v")), config(single).get("customMetadata"));
    }

    /** Metadata keeps only key=value pairs and only the call's own; -1 opens the main FAQ. */
    @Test
    public void screenDataRules() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        Class<?> support = com.helpshift.support.activities.ParentActivity.class;

        // Given -1, the section call opens the main FAQ through "openSupportWithMap" with no id
        // extra. Only the metadata string decides the map built from it.
        nm.JAVA_HELPSHIFT_showFAQSection("p1", "a=1;flag;b=;=x;a=2;c=3=4", "vip;payer", -1);
        Intent first = screen(golf, support);
        assertEquals("openSupportWithMap", first.getStringExtra("action"));
        assertNull(first.getStringExtra("id"));
        // Tracing "a=1;flag;b=;=x;a=2;c=3=4": "flag" has no '=' and "b=" has an empty value, so
        // both are dropped. "=x" keeps the empty key, "a=2" replaces "a=1", and "c=3=4" keeps only
        // "3".
        Map<String, Object> data = new HashMap<>();
        data.put("a", "2");
        data.put("", "x");
        data.put("c", "3");
        assertEquals(data, config(first).get("customMetadata"));
        assertEquals("AFTER_VIEWING_FAQS", config(first).get("enableContactUs"));

        // Null metadata gives an empty map, not the previous call's pairs.
        nm.JAVA_HELPSHIFT_showFAQSingle("p1", null, "t;", -1);
        Intent second = screen(golf, support);
        assertEquals("openSupportWithMap", second.getStringExtra("action"));
        assertEquals(new HashMap<>(), config(second).get("customMetadata"));
        assertArrayEquals(new String[] {"t"}, (String[]) config(second).get("tags"));
    }

    /** Inbox: counts, message data, seen, delete and show; refresh, load and read change nothing. */
    @Test
    public void inbox() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        Class<?> campaigns = com.helpshift.campaigns.activities.ParentActivity.class;
        nm.JAVA_HELPSHIFT_login("reader1", "Rea", "");
        // An empty inbox answers a lookup with "" rather than failing.
        assertEquals("", nm.JAVA_HELPSHIFT_getInboxMessageData(0, 1));
        assertEquals(0, nm.JAVA_HELPSHIFT_countAllMessages());
        // Arguments are id, body and title; messages are indexed from 0 in delivery order.
        CampaignStore.deliverInboxMessageForTest("m1", "body one", "title one");
        CampaignStore.deliverInboxMessageForTest("m2", "body two", "title two");
        CampaignStore.deliverInboxMessageForTest("m3", "body three", "title three");

        assertEquals(3, nm.JAVA_HELPSHIFT_countAllMessages());
        assertEquals(3, nm.JAVA_HELPSHIFT_countUnreadMessages());
        // Field 1 is the title, field 2 the body, and any other field gives "".
        assertEquals("title two", nm.JAVA_HELPSHIFT_getInboxMessageData(1, 1));
        assertEquals("body two", nm.JAVA_HELPSHIFT_getInboxMessageData(1, 2));
        assertEquals("", nm.JAVA_HELPSHIFT_getInboxMessageData(1, 3));

        nm.JAVA_HELPSHIFT_seenInboxMessage(1);
        Intent message = screen(golf, campaigns);
        assertEquals("m2", message.getStringExtra("campaignId"));
        assertEquals(3, message.getIntExtra("launch_source", 0));

        nm.JAVA_HELPSHIFT_refreshInbox();
        nm.JAVA_HELPSHIFT_loadInboxMessage(0);
        nm.JAVA_HELPSHIFT_readInboxMessage(0);
        assertEquals(3, nm.JAVA_HELPSHIFT_countUnreadMessages());
        assertNull(shadowOf(golf).getNextStartedActivity());

        nm.JAVA_HELPSHIFT_deleteInboxMessage(0);
        // Deleting index 0 logs the event "e m1 false" and shifts the rest down, so m2 is now at
        // index 0 and m3 at index 1.
        assertTrue(CampaignsManager.Holder.instance.eventLog.events.contains("e m1 false"));
        assertEquals("title two", nm.JAVA_HELPSHIFT_getInboxMessageData(0, 1));
        assertEquals(2, nm.JAVA_HELPSHIFT_countAllMessages());
        assertEquals(2, nm.JAVA_HELPSHIFT_countUnreadMessages());
        assertEquals("body three", nm.JAVA_HELPSHIFT_getInboxMessageData(1, 2));

        // Read before the call, so the check is relative to whatever earlier tests left.
        int shown = CampaignsManager.Holder.instance.userDataController.inboxShownCount;
        nm.JAVA_HELPSHIFT_showInbox();
        assertEquals(2, screen(golf, campaigns).getIntExtra("launch_source", 0));
        assertEquals(shown + 1, CampaignsManager.Holder.instance.userDataController.inboxShownCount);
    }

    /** Each user has an own inbox; long texts are cut to 1022 characters. */
    @Test
    public void inboxPerUserAndTextLimit() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_HELPSHIFT_login("reader2", "", "");
        char[] longText = new char[1500];
        Arrays.fill(longText, 'x');
        CampaignStore.deliverInboxMessageForTest("long1", new String(longText), "short");
        assertEquals(1, nm.JAVA_HELPSHIFT_countAllMessages());
        // The 1500-character body is returned cut to 1022 characters.
        assertEquals(1022, nm.JAVA_HELPSHIFT_getInboxMessageData(0, 2).length());

        nm.JAVA_HELPSHIFT_login("reader3", "", "");
        // A different user sees an empty inbox, and switching back to reader2 restores its one
        // unread message, so messages are kept per identifier.
        assertEquals(0, nm.JAVA_HELPSHIFT_countAllMessages());
        assertEquals(0, nm.JAVA_HELPSHIFT_countUnreadMessages());
        nm.JAVA_HELPSHIFT_login("reader2", "", "");
        assertEquals(1, nm.JAVA_HELPSHIFT_countUnreadMessages());
    }

    /** Properties reach the current user (valid keys only); the push token reaches the desk. */
    @Test
    public void propertiesAndToken() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        nm.JAVA_HELPSHIFT_login("props1", "", "");
        nm.JAVA_HELPSHIFT_addPropertyInt("lvl", 5);
        nm.JAVA_HELPSHIFT_addPropertyString("club", "eagles");
        nm.JAVA_HELPSHIFT_addPropertyString("", "dropped");
        // An int property is stored as a long, and the empty key was dropped, which leaves two
        // properties.
        assertEquals(5L, users().currentUser.properties.get("lvl").value);
        assertEquals("eagles", users().currentUser.properties.get("club").value);
        assertEquals(2, users().currentUser.properties.size());

        // The token goes through Golf's own desk wrapper rather than the native methods.
        golf.getHelpshift().registerDeviceToken("token-1");
        assertEquals("token-1", SupportActions.pushToken);
    }

    /**
     * Builds a push as the GCM receive broadcast in the app's category with origin "helpshift".
     * The "cid" extra is left out when null, while the destination is still built by
     * concatenation, giving "dest-null".
     */
    private static Intent push(String cid) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.solneren.golf.android");
        intent.putExtra("origin", "helpshift");
        if (cid != null) {
            intent.putExtra("cid", cid);
        }
        intent.putExtra("category", "hs8");
        intent.putExtra("hsp.a", "show_inbox");
        intent.putExtra("hsp.d", "dest-" + cid);
        intent.putExtra("alert", "Sale on clubs");
        return intent;
    }

    /** Push intents: a campaign push is shown once per user and kept for the inbox; others go to support. */
    @Test
    public void pushIntents() {
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.JAVA_HELPSHIFT_login("pushed1", "", "");

        context.sendBroadcast(push("cid-1"));
        Launch.idle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification is posted under the campaign id as tag with id 1 and carries two
        // actions.
        Notification notification = shadowOf(manager).getNotification("cid-1", 1);
        assertNotNull(notification);
        assertEquals(2, notification.actions.length);
        // The campaign is also kept for the inbox under the current user's identifier, with its
        // destination taken from "hsp.d".
        List<InboxMessageData> kept = CampaignStore.Holder.instance.pushInboxStorage.getMessages("pushed1");
        assertEquals(1, kept.size());
        assertEquals("dest-cid-1", kept.get(0).destinationId);
        // Clearing notifications makes the later counts start from zero.
        manager.cancelAll();

        // The same campaign again, now through Amazon messaging: nothing new for this user.
        Intent adm = push("cid-1").setAction("com.amazon.device.messaging.intent.RECEIVE");
        ADMMessageHandlerBase handler = Robolectric.buildService(PDPushADMReceiveAmazon.class, adm).create().get();
        // onStartCommand is called directly, and the checks right after it expect the push to be
        // handled within the call.
        handler.onStartCommand(adm, 0, 1);
        // The same campaign for the same user posts nothing and keeps no second copy, even though
        // it arrived through another channel.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(1, CampaignStore.Holder.instance.pushInboxStorage.getMessages("pushed1").size());

        // Another user gets it.
        nm.JAVA_HELPSHIFT_login("pushed2", "", "");
        handler.onStartCommand(adm, 0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(1, CampaignStore.Holder.instance.pushInboxStorage.getMessages("pushed2").size());
        manager.cancelAll();

        // Without a campaign id the push goes to the support module.
        int before = SupportActions.pushIntents.size();
        context.sendBroadcast(push(null));
        Launch.idle();
        assertEquals(before + 1, SupportActions.pushIntents.size());
        // A push without a campaign id posts no notification of its own.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
