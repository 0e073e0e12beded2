/*
 * Registers itself with the SDK lifecycle tracker when it is constructed. On each foreground event
 * it notifies the platform, and background events are ignored.
 */
package com.helpshift.support.listener;

import com.helpshift.lifecycle.LifecycleListener;
import com.helpshift.util.SdkInitializer;

public final class SessionListener implements LifecycleListener {
    public SessionListener() {
        SdkInitializer.getLifecycleTracker().addListener(this);
    }

    @Override
    public final void onForeground() {
        SdkInitializer.getPlatform().onAppForeground();
    }

    @Override
    public final void onBackground() {
    }
}
