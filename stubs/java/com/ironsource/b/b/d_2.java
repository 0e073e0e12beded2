// Stand-in for the IronSource ads SDK: the interstitial event logger; it keeps each event it is handed.
package com.ironsource.b.b;

import com.ironsource.a.b_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class d_2 {
    private static final d_2 instance = new d_2();

    /** Every event handed to a(), in order. */
    public final List<b_2> events = new CopyOnWriteArrayList<>();

    public static d_2 d() {
        return instance;
    }

    public void a(b_2 event) {
        events.add(event);
    }
}
