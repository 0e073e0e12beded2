// Stand-in for the IronSource ads SDK: the integration check, which logs the activity it was asked to check.
package com.ironsource.b.c;

import android.app.Activity;
import android.util.Log;

public class b_2 {
    public static void a(Activity activity) {
        Log.i("IronSource", "integration check for " + activity.getPackageName());
    }
}
