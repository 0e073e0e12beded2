package com.helpshift.support;

/**
 * Only the id is supplied; settings stays null in every instance.
 */
public final class SupportApi$6 implements Runnable {
    final String sectionId;
    final SupportApi.LegacySupportApi settings;

    public SupportApi$6(String id) {
        this.sectionId = id;
        this.settings = null;
    }

    @Override
    public final void run() {
        SupportActions.processInBackgroundWithSettings(sectionId, settings);
    }
}
