// Stand-in for the campaigns SDK's user data controller: device properties, sync status per data type, sdk type and the inbox-shown count.
package com.helpshift.campaigns.controllers;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataController {
    public final Properties deviceProperties = new Properties();
    public final SyncController syncController = new SyncController();
    public volatile String sdkType;
    public volatile int inboxShownCount;

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    /** Called each time the inbox screen is opened. */
    public synchronized void onInboxShown() {
        inboxShownCount++;
    }

    /** Sync status per data type. */
    public static final class SyncController {
        public final Map<String, Integer> statuses = new ConcurrentHashMap<>();

        public void setSyncStatus(String dataType, int status) {
            statuses.put(dataType, status);
        }
    }
}
