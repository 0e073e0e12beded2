// Stand-in for the support desk SDK's push-token step: hands the token to the bridge.
package com.helpshift;

import android.content.Context;

public class d_2$3 implements Runnable {
    private final String token;
    private final Context context;

    public d_2$3(String token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    public void run() {
        d_2.a.handlePushToken(context, token);
    }
}
