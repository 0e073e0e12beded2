// Stand-in for the Facebook SDK's LoginManager: login opens the Facebook login screen for a
// result. No one is signed in unless a test calls signInForTest; the screen's RESULT_OK then
// signs in that user with the permissions asked for, anything else cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
    static final int REQUEST_CODE = 0xface;

    private static LoginManager sInstance;
    private static String sUserId;
    private static String sName;
    private static List<String> sFriendNames;

    private final Set<String> mRequested = new LinkedHashSet<>();

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** For tests: the user who completes the login screen, and the friends that user has. */
    public static void signInForTest(String userId, String name, String... friendNames) {
        sUserId = userId;
        sName = name;
        sFriendNames = Arrays.asList(friendNames);
    }

    /** For tests: no one completes the login screen any more, and the current token is dropped. */
    public static void signOutForTest() {
        sUserId = null;
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            Set<String> requested = new LinkedHashSet<>(mRequested);
            mRequested.clear();
            if (resultCode != Activity.RESULT_OK || sUserId == null) {
                callback.onCancel();
                return true;
            }
            Set<String> granted = new LinkedHashSet<>();
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && current.getUserId().equals(sUserId)) {
                granted.addAll(current.getPermissions());
            }
            granted.addAll(requested);
            AccessToken token = new AccessToken(sUserId, granted, sName, sFriendNames);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token, requested));
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        mRequested.addAll(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
