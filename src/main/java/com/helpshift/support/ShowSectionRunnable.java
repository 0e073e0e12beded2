package com.helpshift.support;

import android.app.Activity;

/**
 * Same fields as ShowSectionByIdRunnable, but run() calls showSection rather than
 * showSectionById.
 */
public final class ShowSectionRunnable implements Runnable {
    final Activity activity;
    final String sectionId;

    public ShowSectionRunnable(Activity activity, String sectionId) {
        this.activity = activity;
        this.sectionId = sectionId;
    }

    @Override
    public final void run() {
        SupportActions.showSection(activity, sectionId);
    }
}
