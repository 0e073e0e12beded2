// Stand-in for the support desk SDK's app info helper: the application's icon resource.
package com.helpshift.util;

import android.content.Context;

public class AppInfoUtils {
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
