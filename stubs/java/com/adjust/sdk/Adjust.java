// Stand-in for the Adjust attribution SDK: keeps the config, the lifecycle state, each tracked event and each opened URL so that they can be read back.
package com.adjust.sdk;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    /** The config of the last onCreate, or null. */
    public static AdjustConfig config;
    /** True between onResume and onPause. */
    public static boolean resumed;
    /** Every event tracked, in order. */
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    /** Every URL handed to appWillOpenUrl, in order. */
    public static final List<Uri> openedUrls = new CopyOnWriteArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void appWillOpenUrl(Uri url) {
        openedUrls.add(url);
    }
}
