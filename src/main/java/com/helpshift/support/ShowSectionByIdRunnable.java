/*
 * Captures an activity and section id so that SupportActions.showSectionById can be called later,
 * on whichever thread executes run().
 */
package com.helpshift.support;

import android.app.Activity;

public final class ShowSectionByIdRunnable implements Runnable {
    final Activity activity;
    final String sectionId;

    public ShowSectionByIdRunnable(Activity activity, String sectionId) {
        this.activity = activity;
        this.sectionId = sectionId;
    }

    @Override
    public final void run() {
        SupportActions.showSectionById(activity, sectionId);
    }
}
