// Stand-in for Google Cloud Messaging topic subscriptions (GcmPubSub): keeps each token's topics in the app's preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    /** Preferences file that holds, per token, the set of topics it is subscribed to. */
    private static final String PREFERENCES = "com.google.android.gms.gcm.pubsub";

    private final Context mContext;

    private GcmPubSub(Context context) {
        mContext = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("Invalid registration token");
        }
        if (topic == null || !topic.startsWith("/topics/") || topic.length() == "/topics/".length()) {
            throw new IOException("Invalid topic name: " + topic);
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(prefs.getStringSet(registrationToken, new HashSet<String>()));
            topics.add(topic);
            prefs.edit().putStringSet(registrationToken, topics).commit();
        }
    }
}
