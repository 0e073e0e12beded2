// Stand-in for the support module's user metadata: key/value data and tags for a support screen.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

public class Metadata {
    public final Map<String, Object> data;
    public final String[] tags;

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = new HashMap<>(data);
        this.tags = tags.clone();
    }
}
