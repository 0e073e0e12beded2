// Stand-in for the IronSource ads SDK: an interstitial placement (b is its name).
package com.ironsource.b.e;

public class h {
    public final String b;

    public h(String name) {
        b = name;
    }

    @Override
    public String toString() {
        return b;
    }
}
