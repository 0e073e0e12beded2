// Stand-in for Google Play services InstanceID (GCM): an id made for the app on first use, and a token made at registration for each sender and scope, both kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    /** Preferences file that holds the instance id and the tokens made for it. */
    private static final String PREFERENCES = "com.google.android.gms.iid";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The app's instance id, made on first use. */
    private String id() {
        synchronized (InstanceID.class) {
            String id = mPrefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                mPrefs.edit().putString("id", id).commit();
            }
            return id;
        }
    }

    /**
     * Registers the app with the sender (authorizedEntity) for the scope and returns the token;
     * the same sender and scope get the same token until the app's data is cleared.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_SCOPE");
        }
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = id() + ":" + UUID.randomUUID().toString().replace("-", "");
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
