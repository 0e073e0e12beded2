// Stand-in for the Amazon Device Messaging manifest check (ADM): fails when no receiver of the app takes ADM's broadcasts.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;

public class ADMManifest {

    private ADMManifest() {
    }

    public static void checkManifestAuthoredProperly(Context context) {
        String[] actions = {"com.amazon.device.messaging.intent.REGISTRATION", "com.amazon.device.messaging.intent.RECEIVE"};
        for (String action : actions) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver in the manifest for " + action);
            }
        }
    }
}
