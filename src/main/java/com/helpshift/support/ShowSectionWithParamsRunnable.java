/*
 * Captures an activity, a section id and a parameter map, and on run() forwards all three
 * unchanged to SupportActions.showSectionWithParams, so callers can queue the call for an executor
 * or the main thread.
 */
package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

public final class ShowSectionWithParamsRunnable implements Runnable {
    final Activity activity;
    final String sectionId;
    final Map map;

    public ShowSectionWithParamsRunnable(Activity activity, String sectionId, Map map) {
        this.activity = activity;
        this.sectionId = sectionId;
        this.map = map;
    }

    @Override
    public final void run() {
        SupportActions.showSectionWithParams(activity, sectionId, map);
    }
}
