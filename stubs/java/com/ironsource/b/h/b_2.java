// Stand-in for the IronSource ads SDK: builds the errors handed to the failure callbacks.
package com.ironsource.b.h;

public class b_2 {
    public static com.ironsource.b.d.b_2 a(String message, String adUnit) {
        return new com.ironsource.b.d.b_2(adUnit + ": " + message);
    }

    public static com.ironsource.b.d.b_2 c(String adUnit, String message) {
        return new com.ironsource.b.d.b_2(adUnit + ": " + message);
    }
}
