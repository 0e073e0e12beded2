package com.helpshift.support;

import android.app.Activity;

/**
 * Defers showSectionById for one activity and section until the runnable is executed.
 */
public final class SupportApi$2 implements Runnable {
    final Activity activity;
    final String sectionId;

    public SupportApi$2(Activity activity, String sectionId) {
        this.activity = activity;
        this.sectionId = sectionId;
    }

    @Override
    public final void run() {
        SupportActions.showSectionById(activity, sectionId);
    }
}
