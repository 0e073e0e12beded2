// Stand-in for the IronSource ads SDK: the SDK logger; it writes each line to the Android log and hands it to the log listener in c.
package com.ironsource.b.d;

import android.util.Log;

public class c_2 {
    /** Where a log line comes from. */
    public enum a_2 { API, INTERNAL }

    /** The log listener, or null. */
    public e c;

    public void a(a_2 tag, String message, int level) {
        Log.println(level >= 3 ? Log.WARN : Log.DEBUG, "IronSource", tag + " " + message);
        if (c != null) {
            c.onLog(tag, message, level);
        }
    }

    public void a(a_2 tag, String message, Throwable throwable) {
        a(tag, message + ": " + throwable, 3);
    }
}
