// Stand-in for the IronSource ads SDK: the rewarded-video event logger; it keeps each event it is handed.
package com.ironsource.b.b;

import com.ironsource.a.b_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class g {
    private static final g instance = new g();

    /** Every event handed to a(), in order. */
    public final List<b_2> events = new CopyOnWriteArrayList<>();

    public static g d() {
        return instance;
    }

    public void a(b_2 event) {
        events.add(event);
    }
}
