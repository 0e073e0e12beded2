// Stand-in for the IronSource ads SDK: the base data of an analytics event (the stand-in adds none).
package com.ironsource.mediationsdk.utils;

import org.json.JSONObject;

public class IronSourceUtils {
    public static JSONObject getMediationAdditionalData() {
        return new JSONObject();
    }
}
