// Stand-in for the IronSource ads SDK: the rewarded-video capping check; the stand-in has no capping rules, so no placement is capped (0).
package com.ironsource.b.h;

import android.app.Activity;

import com.ironsource.b.e.k;

public class a_2 {
    public static int b(Activity activity, k placement) {
        return 0;
    }
}
