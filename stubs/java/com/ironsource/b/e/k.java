// Stand-in for the IronSource ads SDK: a rewarded-video placement (b is its name).
package com.ironsource.b.e;

public class k {
    public final String b;

    public k(String name) {
        b = name;
    }

    @Override
    public String toString() {
        return b;
    }
}
