// Stand-in for the Amazon Device Messaging client (ADM): registration makes an id, keeps it for the app and hands it to the app's ADM receiver as a REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.amazon.device.messaging";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    /** The id of the last registration, or null while the app is not registered. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    /** Registers the app; the id reaches the app's handler through its ADM receiver. */
    public void startRegister() {
        String id = UUID.randomUUID().toString();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(mContext.getPackageName());
        intent.addCategory(mContext.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
