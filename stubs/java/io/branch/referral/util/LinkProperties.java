// Stand-in for the Branch deep link SDK: a link's properties (g channel, b feature, control parameters).
package io.branch.referral.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkProperties {
    public String g;
    public String b;
    public final Map<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties a(String key, String value) {
        controlParams.put(key, value);
        return this;
    }
}
