// Stand-in for the Facebook SDK's AppEventsLogger: each event that would go to Facebook's
// analytics is written to the log (tag "AppEventsLogger") with the app's package.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private final Context mContext;

    private AppEventsLogger(Context context) {
        mContext = context;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "logEvent " + eventName + " app " + mContext.getPackageName());
    }
}
