// Stand-in for the IronSource ads SDK: an error handed to the listeners' failure callbacks.
package com.ironsource.b.d;

public class b_2 {
    public final String a;

    public b_2(String message) {
        a = message;
    }

    @Override
    public String toString() {
        return a;
    }
}
