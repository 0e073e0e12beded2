package com.helpshift.support;

import android.app.Activity;

/**
 * Same fields as SupportApi$2, but run() calls showSection rather than showSectionById.
 */
public final class SupportApi$9 implements Runnable {
    final Activity activity;
    final String sectionId;

    public SupportApi$9(Activity activity, String sectionId) {
        this.activity = activity;
        this.sectionId = sectionId;
    }

    @Override
    public final void run() {
        SupportActions.showSection(activity, sectionId);
    }
}
