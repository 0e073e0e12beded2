// Stand-in for the support desk SDK's logger: writes to the Android log.
package com.helpshift.util;

import android.util.Log;

import com.helpshift.logger.model.ExtraInfo;

public class HSLogger {
    public static void log(String tag, String message, Throwable throwable, ExtraInfo[] extraInfo) {
        Log.d(tag, message, throwable);
    }
}
