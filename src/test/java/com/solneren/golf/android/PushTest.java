/*
 * Drives the game's push paths through Robolectric: token registration through the services the
 * activity starts, remote messages broadcast as the messaging platforms deliver them, taps on the
 * notifications they raise, local notifications scheduled through alarms, and the Amazon and alarm
 * receivers. The remote notification stack in PDPushMessageReceivingService is static and would
 * carry entries from one test into the next, so a @Before step drains it. Each remote message with
 * a numeric job id becomes one entry. The engine reads an entry through a fixed sequence of
 * getters (action, gift context, job id, then source), and reading the source removes the entry.
 * Posted notifications are looked up in the shadow NotificationManager under the service's
 * notification number.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.messaging.ADM;
import com.helpshift.support.SupportActions;
import com.solneren.android.core.PDAlarmReceiver;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDPush.PUSHNOTIFICATIONACTION;
import com.solneren.android.core.PDPushADMReceiveAmazon;
import com.solneren.android.core.PDPushMessageReceivingService;
import com.solneren.android.core.PDPushRegistrationIntentService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Push: token registration, remote messages and their taps, local notifications, receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Actions are compared by ordinal because the native getters return ints.
     */
    private static final int UNDEFINED = PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_UNDEFINED.ordinal();
    private static final int LAUNCH = PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_LAUNCH.ordinal();
    private static final int BACKGROUND = PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_BACKGROUND.ordinal();
    private static final int INGAME = PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_INGAME.ordinal();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The remote notification stack is static: empty it as the engine does, one pop per entry. */
    @Before
    public void emptyStack() {
        // Each pass removes one entry through the source getter, so the loop ends once the action
        // getter reports UNDEFINED, as it does for an empty stack.
        while (PDPushMessageReceivingService.GetRemoteNotifAction() != UNDEFINED) {
            PDPushMessageReceivingService.GetRemoteNotifSource();
        }
    }

    /**
     * Builds the intent the way the GCM receiver gets it. All four extras are strings, including
     * the job id and the gift flag, which the engine later reads as ints: "42" becomes 42 and
     * "true" becomes 1.
     */
    private static Intent gcmMessage(String message, String jobId, String source, String giftContext) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", message);
        push.putExtra("jobId", jobId);
        push.putExtra("source", source);
        push.putExtra("giftContext", giftContext);
        return push;
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under the service's notification number, or null if none
        // has been posted.
        return shadowOf(manager).getNotification(PDPushMessageReceivingService.int_notification_number);
    }

    /**
     * Consumes started-service intents in order until one targets the given class. Intents for
     * other services are dropped along the way, so a later call sees only what was started after
     * the match.
     */
    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The activity starts the push services; the token they fetch reaches SetPushID and Helpshift. */
    @Test
    public void tokenReachesEngineAndHelpshift() throws Exception {
        // AsyncTasks go to a paused executor, so the token fetch runs only when runAll is called,
        // after the messaging service has been created.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The value SetPushID held before this launch, used to prove the token below is new.
        String before = Launch.engine("SetPushID");
        ActivityController<Golf> game = Launch.app();
        PDNativeMethods nm = game.get().getNativeMethods();
        // The messaging service must have been started before the registration service, since the
        // first lookup discards everything up to its match.
        Intent messaging = nextStartedService(PDPushMessageReceivingService.class);
        Intent registration = nextStartedService(PDPushRegistrationIntentService.class);
        assertNotNull(messaging);
        assertNotNull(registration);

        // Creating the messaging service queues the token fetch on the paused executor. runAll
        // executes it, and Launch.idle then lets the main looper deliver the result to the engine.
        Robolectric.buildService(PDPushMessageReceivingService.class, messaging).create();
        background.runAll();
        Launch.idle();
        String token = Launch.engine("SetPushID");
        assertFalse(token.isEmpty());
        assertNotEquals(before, token);
        // The same token must be visible in three places: the engine's SetPushID, GetPushID and
        // the Helpshift push token.
        assertEquals(token, nm.GetPushID());
        assertEquals(token, SupportActions.pushToken);

        // The registration service subscribes the same token and reports completion.
        AtomicInteger completed = new AtomicInteger();
        // The receiver is registered before the registration service starts, so its
        // REGISTRATION_COMPLETE broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.incrementAndGet();
            }
        }, new IntentFilter(PDPushRegistrationIntentService.REGISTRATION_COMPLETE));
        Robolectric.buildService(PDPushRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms, about five seconds. It sleeps in real time so work on
        // other threads can progress, and idles the main looper so a queued broadcast is
        // delivered.
        for (int i = 0; i < 500 && completed.get() == 0; i++) {
            Thread.sleep(10);
            Launch.idle();
        }
        assertEquals(1, completed.get());
        // Completion must also leave SENT_TOKEN_TO_SERVER set to true in the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(PDPushRegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
    }

    /** A message in the background shows a notification; its tap reaches the engine's getters. */
    @Test
    public void remoteMessageTapReachesEngine() {
        ActivityController<Golf> game = Launch.app();
        PDNativeMethods nm = game.get().getNativeMethods();
        // Pausing and stopping put the game in the background, which is when a remote message is
        // posted as a notification.
        game.pause().stop();
        app.sendBroadcast(gcmMessage("A gift for you", "42", "gifts", "true"));
        Launch.idle();

        Notification notification = shown();
        assertNotNull(notification);
        assertEquals("A gift for you", shadowOf(notification).getContentText());
        assertEquals("Golf", shadowOf(notification).getContentTitle());
        // The tap's saved intent targets the Golf activity itself.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Golf.class.getName(), tap.getComponent().getClassName());

        // Tapped while the game is in the background: the running activity gets it.
        game.restart();
        // Delivered through newIntent to the restarted activity, the tap is recorded with the
        // BACKGROUND action. The resume that follows is what a real tap would bring.
        game.newIntent(tap);
        game.resume();
        assertEquals(BACKGROUND, nm.JAVA_GetRemoteNotifAction());
        // The gift flag "true" reads as 1, and the job id "42" reads as 42.
        assertEquals(1, nm.JAVA_GetRemoteNotifGiftContext());
        assertEquals(42, nm.JAVA_GetRemoteNotifJobId());
        assertEquals("gifts", nm.JAVA_GetRemoteNotifSource());
        // After the source getter has run, the entry is gone and the action reads UNDEFINED.
        assertEquals(UNDEFINED, nm.JAVA_GetRemoteNotifAction());

        // Tapped after the game has ended: it starts the game.
        Launch.destroy(game);
        // A new activity launched with the tap as its start intent records the same job under the
        // LAUNCH action instead.
        PDNativeMethods cold = Launch.app(tap).get().getNativeMethods();
        assertEquals(LAUNCH, cold.JAVA_GetRemoteNotifAction());
        assertEquals(42, cold.JAVA_GetRemoteNotifJobId());
        assertEquals("gifts", cold.JAVA_GetRemoteNotifSource());
    }

    /** Messages in the game, bad job ids, Helpshift messages, and the order the engine reads them. */
    @Test
    public void remoteMessageRules() {
        ActivityController<Golf> game = Launch.app();
        PDNativeMethods nm = game.get().getNativeMethods();
        // A baseline, since SupportActions.pushIntents is static and may hold intents from earlier
        // tests.
        int supportIntents = SupportActions.pushIntents.size();

        app.sendBroadcast(gcmMessage("first", "7", "friends", "false"));
        app.sendBroadcast(gcmMessage("second", "8", "gifts", "true"));
        // The job id "x" is not a number. The checks below show this message adds no entry to the
        // stack.
        app.sendBroadcast(gcmMessage("no job", "x", "gifts", "true"));
        // The origin extra marks the message for Helpshift. It goes to SupportActions.pushIntents
        // rather than the engine's stack, even though its job id is numeric.
        Intent helpshift = gcmMessage("reply", "9", "support", "false").putExtra("origin", "helpshift");
        app.sendBroadcast(helpshift);
        Launch.idle();

        // In the game nothing is shown; messages with a job id are queued for the engine, newest first.
        assertNull(shown());
        // Only the Helpshift message is added to pushIntents.
        assertEquals(supportIntents + 1, SupportActions.pushIntents.size());
        assertEquals(INGAME, nm.JAVA_GetRemoteNotifAction());
        assertEquals(1, nm.JAVA_GetRemoteNotifGiftContext());
        assertEquals(8, nm.JAVA_GetRemoteNotifJobId());
        assertEquals("gifts", nm.JAVA_GetRemoteNotifSource());
        assertEquals(INGAME, nm.JAVA_GetRemoteNotifAction());
        assertEquals(0, nm.JAVA_GetRemoteNotifGiftContext());
        assertEquals(7, nm.JAVA_GetRemoteNotifJobId());
        assertEquals("friends", nm.JAVA_GetRemoteNotifSource());
        // Only two entries were stacked, for job ids 8 and 7. The non-numeric id and the Helpshift
        // message added none.
        assertEquals(UNDEFINED, nm.JAVA_GetRemoteNotifAction());
        // With the stack empty, the source getter returns null.
        assertNull(nm.JAVA_GetRemoteNotifSource());

        // In the background a Helpshift message still goes to Helpshift only.
        game.pause().stop();
        // The same Helpshift intent sent in the background posts no notification and adds one more
        // support intent.
        app.sendBroadcast(helpshift);
        Launch.idle();
        assertNull(shown());
        assertEquals(supportIntents + 2, SupportActions.pushIntents.size());
    }

    /** A local notification shows at its time, once the game is in the background. */
    @Test
    public void localNotificationAtItsTime() {
        // Auto-scheduling makes the shadow AlarmManager fire an alarm once the main looper's clock
        // passes its trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        ActivityController<Golf> game = Launch.app();
        // Asks for the notification 60 seconds ahead, under gap 3.
        game.get().getNativeMethods().JAVA_SendLocalNotification("Come back", 60f, 3);
        game.pause().stop();

        // At 59 seconds the alarm has not fired. Two more seconds take the clock past 60.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(shown());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Come back", shadowOf(shown()).getContentText());
    }

    /** Each gap keeps one alarm: a later call replaces it; another gap is a second alarm. */
    @Test
    public void localNotificationGaps() {
        ShadowAlarmManager.setAutoSchedule(true);
        ActivityController<Golf> game = Launch.app();
        PDNativeMethods nm = game.get().getNativeMethods();
        // Two calls share gap 1, so the 20-second call replaces the 10-second one, and nothing is
        // shown at 11 seconds.
        nm.JAVA_SendLocalNotification("Replaced", 10f, 1);
        nm.JAVA_SendLocalNotification("Lives ready", 20f, 1);
        // Gap 2 keeps its own alarm, at 30.5 seconds.
        nm.JAVA_SendLocalNotification("Daily gift", 30.5f, 2);
        game.pause().stop();

        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(shown());
        // At 21 seconds the gap 1 alarm has fired.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("Lives ready", shadowOf(shown()).getContentText());
        // At 30 seconds the 30.5-second alarm is still pending, so the earlier text remains.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("Lives ready", shadowOf(shown()).getContentText());
        // At 31 seconds gap 2 fires. It posts under the same notification number, so it replaces
        // what shown() returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Daily gift", shadowOf(shown()).getContentText());
    }

    /** The Amazon receiver passes registration and messages to its handler; the alarm receiver checks the download. */
    @Test
    public void declaredReceiversHandleTheirIntents() {
        ActivityController<Golf> game = Launch.app();
        PDNativeMethods nm = game.get().getNativeMethods();
        // Drains the services the launch started, so the lookups below see only what the Amazon
        // flows start.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        ADM adm = new ADM(app);
        // Registering with ADM makes its receiver start PDPushADMReceiveAmazon with the
        // registration intent. Running that service hands the id to SetPushID.
        adm.startRegister();
        Launch.idle();
        Intent registered = nextStartedService(PDPushADMReceiveAmazon.class);
        assertNotNull(registered);
        Robolectric.buildService(PDPushADMReceiveAmazon.class, registered).create().startCommand(0, 1);
        assertEquals(adm.getRegistrationId(), Launch.engine("SetPushID"));
        assertEquals(adm.getRegistrationId(), nm.GetPushID());

        game.pause().stop();
        // A message in the Amazon format, carrying the job id as a string extra.
        Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", "Your turn").putExtra("jobId", "5");
        app.sendBroadcast(message);
        Launch.idle();
        Intent received = nextStartedService(PDPushADMReceiveAmazon.class);
        assertNotNull(received);
        // startId 2 follows the registration's 1 because this is a separate command to a new
        // service instance.
        Robolectric.buildService(PDPushADMReceiveAmazon.class, received).create().startCommand(0, 2);
        assertEquals("Your turn", shadowOf(shown()).getContentText());
        // The job id string "5" is stored on the tap intent as the int extra NotificationJobId.
        assertEquals(5, shadowOf(shown().contentIntent).getSavedIntent().getIntExtra("NotificationJobId", 0));

        // No expansion files: the alarm starts no download.
        Intent alarm = new Intent(app, PDAlarmReceiver.class);
        // The alarm receiver must be declared in the manifest for this explicit broadcast to reach
        // it.
        assertFalse(app.getPackageManager().queryBroadcastReceivers(alarm, 0).isEmpty());
        app.sendBroadcast(alarm);
        Launch.idle();
        // The started services were drained above, so null means the alarm started no service at
        // all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
