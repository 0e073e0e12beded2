/*
 * Carries a process id to SupportActions.processInBackgroundWithSettings when run; the only
 * constructor sets settings to null, so null is always passed.
 */
package com.helpshift.support;

public final class ProcessInBackgroundRunnable implements Runnable {
    final String processId;
    final SupportApi.LegacySupportApi settings;

    public ProcessInBackgroundRunnable(String id) {
        this.processId = id;
        this.settings = null;
    }

    @Override
    public final void run() {
        SupportActions.processInBackgroundWithSettings(processId, settings);
    }
}
