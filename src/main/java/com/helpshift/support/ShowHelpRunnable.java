/*
 * Holds an activity until run() hands it to SupportActions.showHelp, so the call can be posted to
 * another thread.
 */
package com.helpshift.support;

import android.app.Activity;

public final class ShowHelpRunnable implements Runnable {
    final Activity activity;

    public ShowHelpRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SupportActions.showHelp(activity);
    }
}
