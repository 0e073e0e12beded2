package com.helpshift.support;

import android.app.Activity;

/**
 * Holds only the activity; run() opens help through SupportActions.showHelp.
 */
public final class SupportApi$4 implements Runnable {
    final Activity activity;

    public SupportApi$4(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SupportActions.showHelp(activity);
    }
}
