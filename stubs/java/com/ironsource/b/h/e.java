// Stand-in for the IronSource ads SDK: the base data of an analytics event (the stand-in adds none).
package com.ironsource.b.h;

import org.json.JSONObject;

public class e {
    public static JSONObject f() {
        return new JSONObject();
    }
}
