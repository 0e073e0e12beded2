// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token and granted permissions.
// None is current until a login completes (see LoginManager.signInForTest). The stand-in's token
// also carries the user's name and friends, which its Graph answers from.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;
    private static int sIssued;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    final String mName;
    final List<String> mFriendNames;

    /** Issues a new token string for the user. */
    public AccessToken(String userId, Collection<String> permissions, String name, List<String> friendNames) {
        mToken = "tok_" + userId + "_" + (++sIssued);
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        mName = name;
        mFriendNames = new ArrayList<>(friendNames);
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    /** Replaces the current token, if any, by a new one for the same user and permissions. */
    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken old = sCurrent;
            if (old != null) {
                sCurrent = new AccessToken(old.mUserId, old.mPermissions, old.mName, old.mFriendNames);
            }
        });
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
