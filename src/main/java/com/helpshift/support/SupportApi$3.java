package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Like SupportApi$1, but forwards the map to showSectionWithConfig instead of
 * showSectionWithParams.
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
        SupportActions.showSectionWithConfig(activity, sectionId, map);
    }
}
