// Stand-in for the IronSource ads SDK: an analytics event (its id and data) handed to the SDK's event loggers.
package com.ironsource.a;

import org.json.JSONObject;

public class b_2 {
    public final int a;
    public final JSONObject b;

    public b_2(int id, JSONObject data) {
        a = id;
        b = data;
    }
}
