// Stand-in for the support desk SDK's push-token step: hands the token to the bridge.
package com.helpshift;

import android.content.Context;

public class RegisterDeviceTokenRunnable implements Runnable {
    private final String token;
    private final Context context;

    public RegisterDeviceTokenRunnable(String token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    public void run() {
        Core.bridge.handlePushToken(context, token);
    }
}
