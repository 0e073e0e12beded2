// Stand-in for the support desk SDK's install error: invalid install data.
package com.helpshift.o;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
