// Stand-in for the support desk SDK's API executor: API tasks on the caller's thread (done on return), screen launches on the main thread.
package com.helpshift.util.concurrent;

import android.os.Handler;
import android.os.Looper;

public class ApiExecutor {
    /** Runs the task now and returns it, so a result task's result can be read. */
    public synchronized <T extends Runnable> T runSync(T task) {
        task.run();
        return task;
    }

    /** Runs a background task; here on the caller's thread, so it has finished on return. */
    public synchronized void runAsync(Runnable task) {
        task.run();
    }

    /** Runs the task on the main thread: at once when called there, else posted to the main looper. */
    public void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
