// Stand-in for the IronSource ads SDK: the rewarded-video capping check; the stand-in has no capping rules, so no placement is capped (0).
package com.ironsource.mediationsdk.utils;

import android.app.Activity;

import com.ironsource.mediationsdk.model.Placement;

public class CappingManager {
    public static int getCappingStatus(Activity activity, Placement placement) {
        return 0;
    }
}
