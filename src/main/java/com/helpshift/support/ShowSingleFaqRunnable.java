package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Like ShowSectionWithParamsRunnable, but opens the single FAQ whose id it holds through
 * showSingleFAQWithConfig.
 */
public final class ShowSingleFaqRunnable implements Runnable {
    final Activity activity;
    final String faqId;
    final Map map;

    public ShowSingleFaqRunnable(Activity activity, String faqId, Map map) {
        this.activity = activity;
        this.faqId = faqId;
        this.map = map;
    }

    @Override
    public final void run() {
        SupportActions.showSingleFAQWithConfig(activity, faqId, map);
    }
}
