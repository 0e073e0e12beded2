// Stand-in for the IronSource ads SDK: the integration check, which logs the activity it was asked to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IronSource", "integration check for " + activity.getPackageName());
    }
}
