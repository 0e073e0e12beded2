package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Like SupportApi$1, but opens the single FAQ whose id it holds (in sectionId) through
 * showSingleFAQWithConfig.
 */
public final class SupportApi$3 implements Runnable {
    final Activity activity;
    final String sectionId;
    final Map map;

    public SupportApi$3(Activity activity, String sectionId, Map map) {
        this.activity = activity;
        this.sectionId = sectionId;
        this.map = map;
    }

    @Override
    public final void run() {
        SupportActions.showSingleFAQWithConfig(activity, sectionId, map);
    }
}
