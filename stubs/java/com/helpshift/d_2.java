// Stand-in for the support desk SDK's core entry: the module bridge in use (a), the bridge check, and the push hand-off.
package com.helpshift;

import android.content.Context;
import android.content.Intent;

import com.helpshift.bridge.SupportBridge;

public class d_2 {
    public static volatile SupportBridge a;

    /** Throws when no bridge has been set. */
    public static void a() {
        if (a == null) {
            throw new IllegalStateException("No support bridge set");
        }
    }

    /** Hands a push intent to the bridge. */
    public static void a(Context context, Intent intent) {
        a();
        a.handleIntent(context, intent);
    }
}
