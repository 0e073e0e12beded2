// Stand-in for the support desk SDK's install (notification) config: the builder's icons as install options; no caller shows what a and d..l mean, so they are not mapped.
package com.helpshift;

import java.util.HashMap;
import java.util.Map;

public class InstallConfig {
    private final Map<String, Object> options = new HashMap<>();

    public InstallConfig(boolean a, Integer notificationIcon, Integer largeNotificationIcon, Object d, Object f, Object e, Object g, Object h, Object i, Object j, Object k, Object l) {
        if (notificationIcon != null) {
            options.put("notificationIcon", notificationIcon);
        }
        if (largeNotificationIcon != null) {
            options.put("largeNotificationIcon", largeNotificationIcon);
        }
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(options);
    }

    /** Builder: the small and the large notification icon. */
    public static class Builder {
        public boolean a;
        public Integer notificationIcon;
        public Integer largeNotificationIcon;
        public Object d;
        public Object e;
        public Object f;
        public Object g;
        public Object h;
        public Object i;
        public Object j;
        public Object k;
        public Object l;
    }
}
