package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Like ShowSectionWithParamsRunnable, but opens the single FAQ whose id it holds (in sectionId)
 * through showSingleFAQWithConfig.
 */
public final class ShowSingleFaqRunnable implements Runnable {
    final Activity activity;
    final String sectionId;
    final Map map;

    public ShowSingleFaqRunnable(Activity activity, String sectionId, Map map) {
        this.activity = activity;
        this.sectionId = sectionId;
        this.map = map;
    }

    @Override
    public final void run() {
        SupportActions.showSingleFAQWithConfig(activity, sectionId, map);
    }
}
