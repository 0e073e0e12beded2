// Stand-in for the support desk SDK's task runner: runs a controller's tasks in order on the caller's thread; ResultTask is a task that leaves a result.
package com.helpshift.util.concurrent;

public class TaskRunner {
    public synchronized void runAsync(Runnable task) {
        task.run();
    }

    public synchronized void runSerial(Runnable task) {
        task.run();
    }

    /** A task that sets result when it runs. */
    public abstract static class ResultTask<T> implements Runnable {
        protected T result;

        public T getResult() {
            return result;
        }
    }
}
