// Stand-in for the IronSource ads SDK: the SDK logger; it writes each line to the Android log and hands it to the log listener in logListener.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public class IronSourceLogger {
    /** Where a log line comes from. */
    public enum IronSourceTag { API, INTERNAL }

    /** The log listener, or null. */
    public LogListener logListener;

    public void log(IronSourceTag tag, String message, int level) {
        Log.println(level >= 3 ? Log.WARN : Log.DEBUG, "IronSource", tag + " " + message);
        if (logListener != null) {
            logListener.onLog(tag, message, level);
        }
    }

    public void logException(IronSourceTag tag, String message, Throwable throwable) {
        log(tag, message + ": " + throwable, 3);
    }
}
