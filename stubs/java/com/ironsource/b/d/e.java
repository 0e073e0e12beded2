// Stand-in for the IronSource ads SDK: the log listener interface.
package com.ironsource.b.d;

public interface e {
    void onLog(c_2.a_2 tag, String message, int level);
}
