// Stand-in for the support desk SDK's install (notification) config: the builder's icons as install options; no caller shows what a and d..l mean, so they are not mapped.
package com.helpshift;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final Map<String, Object> options = new HashMap<>();

    public e_2(boolean a, Integer b, Integer c, Object d, Object f, Object e, Object g, Object h, Object i, Object j, Object k, Object l) {
        if (b != null) {
            options.put("notificationIcon", b);
        }
        if (c != null) {
            options.put("largeNotificationIcon", c);
        }
    }

    public Map<String, Object> a() {
        return new HashMap<>(options);
    }

    /** Builder: b the small icon, c the large icon. */
    public static class a_2 {
        public boolean a;
        public Integer b;
        public Integer c;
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
