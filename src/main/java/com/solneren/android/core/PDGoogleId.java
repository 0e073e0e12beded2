/*
 * Tracks a Google sign-in for native code: logIn starts a silent sign-in through the activity's
 * Google Play helper, and googleSignInCallback stores the resulting ID token, or null on failure,
 * under GoogleIdUser through the native methods. Three flags record whether a sign-in is active,
 * pending or cancelled, and are reported to callers as a boolean or as 1/0 ints.
 */
package com.solneren.android.core;

import android.webkit.WebView;

/*
 * Interface that allows C++ to log into Google
 */
public class PDGoogleId {
    // Member Data:
    private PDMainActivity mActivity;

    private final String TAG = "#PDGoogleId";
    private boolean mActive;
    private boolean mCancelled;
    private boolean mLoggingIn;
    private WebView webViewMain;

    public PDGoogleId(PDMainActivity activity) {
        mActive = false;
        mCancelled = false;
        mLoggingIn = false;
        mActivity = activity;
    }

    public String getPlayerName() {
        String playerName = mActivity.GetGooglePlay().getGoogleSignIn().getGivenName();
        return playerName;
    }

    /**
     * Receives the sign-in outcome and, either way, clears the pending flag so logIn can start
     * another attempt.
     */
    public void googleSignInCallback(boolean nowLoggedIn) {
        if (nowLoggedIn) {
            String jsonToken = mActivity.GetGooglePlay().getGoogleSignIn().getIdToken();

            mActivity.getNativeMethods().JAVA_StoreValue("GoogleIdUser", jsonToken);
        } else {
            mActivity.getNativeMethods().JAVA_StoreValue("GoogleIdUser", null);
            mCancelled = true;
        }
        mLoggingIn = false;
    }

    public int isActive() {
        if (mActive) {
            return 1;
        }
        return 0;
    }

    public boolean isLoggingIn() {
        return mLoggingIn;
    }

    public int isSupported() {
        if (mActivity.getNativeMethods().getIsGoogle()) {
            return 1;
        } else {
            return 0;
        }
    }

    public void logIn() {
        //clear out any weblogins
        mActivity.getNativeMethods().JAVA_StoreValue("GoogleIdUser", null);

        // A call made while a sign-in is pending still clears the stored value, then returns
        // without starting a second attempt.
        if (mLoggingIn) {
            return;
        }
        mCancelled = false;
        mLoggingIn = true;
        mActive = true;

        mActivity.GetGooglePlay().setStoreClientIdOnSignIn(true);
        mActivity.GetGooglePlay().signInSilently(true, true);
    }

    public void logOut() {
        //Clear jni
        mActivity.getNativeMethods().JAVA_StoreValue("GoogleIdUser", null);
        //Clear active
        mActive = false;
        // mLoggingIn is left as is, so a pending sign-in still ends through the callback.
        mCancelled = false;
    }

    public int wasCancelled() {
        //If a users attempts to cancel a sign-in
        if (mCancelled) {
            return 1;
        }
        return 0;
    }
}
