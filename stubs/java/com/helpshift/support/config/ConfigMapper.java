// Stand-in for the support module's config mapper: a config as the option map the screens take.
package com.helpshift.support.config;

import com.helpshift.support.SupportConfig;

import java.util.HashMap;
import java.util.Map;

public class ConfigMapper {
    /** "enableContactUs", and the metadata as "customMetadata" and "tags", when set. */
    public static Map<String, Object> toMap(SupportConfig config) {
        Map<String, Object> map = new HashMap<>();
        if (config.enableContactUs != null) {
            map.put("enableContactUs", config.enableContactUs);
        }
        if (config.customMetadata != null) {
            map.put("customMetadata", new HashMap<>(config.customMetadata.data));
            map.put("tags", config.customMetadata.tags.clone());
        }
        return map;
    }
}
