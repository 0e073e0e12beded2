// Stand-in for the IronSource ads SDK: an offerwall placement (a is its id, b its name).
package com.ironsource.b.e;

public class j {
    public final int a;
    public final String b;

    public j(int id, String name) {
        a = id;
        b = name;
    }

    @Override
    public String toString() {
        return b;
    }
}
