// Stand-in for Google Play services' GoogleApiClient (the old Play Games sign-in): no account is
// signed in until a test calls signInForTest; until then connect() reports SIGN_IN_REQUIRED, whose
// resolution is the sign-in screen.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private static String sAccountName;
    private static String sPlayerId;
    /** Each player's play sessions in this process: {start, end} in ms, end 0 while connected. */
    private static final Map<String, List<long[]>> sSessions = new HashMap<>();

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private String mPlayerId;
    private String mAccountName;
    private long[] mSession;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        /** Only the Games API is served. */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mFailedListeners);
        }
    }

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListeners = failedListeners;
    }

    /** For tests: the account the player picks; later connects succeed as that player. */
    public static void signInForTest(String accountName, String playerId) {
        sAccountName = accountName;
        sPlayerId = playerId;
    }

    /** For tests: no account is signed in any more; later connects fail with SIGN_IN_REQUIRED. */
    public static void signOutForTest() {
        signInForTest(null, null);
    }

    /** Asynchronous: the outcome reaches the callbacks on the main thread. */
    public void connect() {
        if (isConnected() || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (sPlayerId == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(mContext, 0, new Intent("com.google.android.gms.games.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE));
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                mPlayerId = sPlayerId;
                mAccountName = sAccountName;
                mSession = new long[] {System.currentTimeMillis(), 0};
                if (!sSessions.containsKey(mPlayerId)) {
                    sSessions.put(mPlayerId, new ArrayList<long[]>());
                }
                sSessions.get(mPlayerId).add(mSession);
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        if (mSession != null) {
            mSession[1] = System.currentTimeMillis();
        }
        mSession = null;
        mPlayerId = null;
        mAccountName = null;
    }

    public boolean isConnected() {
        return mPlayerId != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The connected player's account name, or null; read by the Games stand-in. */
    public String getAccountName() {
        return mAccountName;
    }

    /** The connected player's id, or null; read by the Games stand-in. */
    public String getPlayerId() {
        return mPlayerId;
    }

    /** The connected player's sessions (see sSessions), or an empty list; read by the Games stand-in. */
    public List<long[]> getSessions() {
        return isConnected() ? sSessions.get(mPlayerId) : new ArrayList<long[]>();
    }
}
