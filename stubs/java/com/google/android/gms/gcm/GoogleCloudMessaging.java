// Stand-in for Google Cloud Messaging (Google Play services GCM): only the scope name the token requests use.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    /** Scope of an InstanceID token that lets the sender push messages to this app. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }
}
