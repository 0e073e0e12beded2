// Stand-in for the support desk SDK's storage holder: the key/value store (in memory), the first-launch flag and campaign-to-inbox id mapping.
package com.helpshift.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageHolder {
    public final Storage storage = new Storage();

    public void setFirstLaunch(Boolean firstLaunch) {
        storage.set("firstLaunch", firstLaunch);
    }

    public synchronized void mapCampaignId(String campaignId, String inboxMessageId) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) storage.get("campaignIdMap");
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(String.valueOf(campaignId), inboxMessageId);
        storage.set("campaignIdMap", map);
    }

    /** Values by key; a null value removes the key. */
    public static final class Storage {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public Object get(String key) {
            return values.get(key);
        }

        public void set(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}
