package com.solneren.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the game activity: starts push registration, keeps whether the game is in the
 * foreground, and schedules local notifications.
 */
public class PDPush extends FragmentActivity
{
    /** How the game was reached from a notification. The ordinal goes to native code. */
    public enum PUSHNOTIFICATIONACTION {
        PUSHNOTIFICATIONACTION_UNDEFINED,
        PUSHNOTIFICATIONACTION_LAUNCH,
        PUSHNOTIFICATIONACTION_BACKGROUND,
        PUSHNOTIFICATIONACTION_INGAME
    }

    /** True while the game activity is not in the foreground. */
    public static boolean inBackground = true;

    /** Application context for the static local notification call. */
    private static Context mContext;

    protected void onCreatePush(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        // The services fetch the push token; PDPushMessageReceivingService hands it to native code.
        startService(new Intent(this, PDPushMessageReceivingService.class));
        startService(new Intent(this, PDPushRegistrationIntentService.class));
    }

    protected void onResumePush() {
        inBackground = false;
    }

    protected void onStopPush() {
        inBackground = true;
    }

    protected void onRestartPush() {
    }

    /**
     * Shows message as a notification timeAlert seconds from now. Each gap keeps its own alarm, so
     * a later call with the same gap replaces the earlier one.
     */
    public static void sendLocalNotification(String message, float timeAlert, int gap) {
        // At its time the alarm hands the message to PDPushExternalReceiver, which shows it as it
        // shows a remote push while the game is in the background.
        Intent intent = new Intent(mContext, PDPushExternalReceiver.class);
        intent.putExtra("message", message);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, gap, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (long) (timeAlert * 1000), pendingIntent);
    }
}
