// Stand-in for the LogEntries remote logger: keeps the token it was made with and each line it is handed.
package com.logentries.logger;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidLogger {
    /** The logger last made by createInstance(Context, String). */
    public static AndroidLogger instance;

    public final String token;
    /** Every line logged, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private AndroidLogger(String token) {
        this.token = token;
    }

    /** Declares IOException as the real logger does, for the caller that catches it; the stand-in never throws it. */
    public static AndroidLogger createInstance(Context context, String token) throws IOException {
        instance = new AndroidLogger(token);
        return instance;
    }

    public void log(String line) {
        lines.add(line);
    }
}
