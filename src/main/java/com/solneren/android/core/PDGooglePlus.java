/*
 * Starts Google sign-in from the main activity by building a sign-in intent from the activity's
 * Google API client and launching it for a result.
 */
package com.solneren.android.core;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

class PDGooglePlus {

    /**
     * Android hands this request code back with the sign-in result.
     */
    private int RC_SIGN_IN = 888;

    private PDMainActivity mActivity;

    void PDGooglePlus(PDMainActivity mainActivity) {

        this.mActivity = mainActivity;

        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        this.mActivity.GetGameClientManagerGoogle().GetGoogleApiClient();
    }

    /**
     * mActivity must be set by calling PDGooglePlus first; otherwise this call fails on null.
     */
    void login() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mActivity.GetGameClientManagerGoogle().GetGoogleApiClient());
        this.mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
