// Stand-in for the Adjust attribution SDK: the deferred deep link listener interface.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
