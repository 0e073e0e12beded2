// Stand-in for the support module's dispatcher: main-thread work (at once on the main thread, else posted) and background work (on the caller's thread).
package com.helpshift.util.concurrent.executors.dispatch;

import android.os.Handler;
import android.os.Looper;

public class BackgroundExecutor {
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static synchronized void runInBackground(Runnable task) {
        task.run();
    }
}
