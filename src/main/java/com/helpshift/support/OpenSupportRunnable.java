/*
 * Defers opening support: holds an activity and an option map, and run() passes both to
 * SupportActions.openSupportWithMap.
 */
package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

final class OpenSupportRunnable implements Runnable {
    final Activity activity;
    final Map map;

    OpenSupportRunnable(Activity activity, Map map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public final void run() {
        SupportActions.openSupportWithMap(activity, map);
    }
}
