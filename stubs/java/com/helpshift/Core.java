// Stand-in for the support desk SDK's core entry: the module bridge in use (bridge), the bridge check, and the push hand-off.
package com.helpshift;

import android.content.Context;
import android.content.Intent;

import com.helpshift.bridge.SupportBridge;

public class Core {
    public static volatile SupportBridge bridge;

    /** Throws when no bridge has been set. */
    public static void requireBridge() {
        if (bridge == null) {
            throw new IllegalStateException("No support bridge set");
        }
    }

    /** Hands a push intent to the bridge. */
    public static void handlePush(Context context, Intent intent) {
        requireBridge();
        bridge.handleIntent(context, intent);
    }
}
