// Stand-in for the IronSource ads SDK: the ad network adapter; it follows the activity's pause/resume and shows the offerwall.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.OfferwallListener;

import org.json.JSONObject;

public class AbstractAdapter {
    public Activity activity;
    public boolean paused;

    public void onPause(Activity activity) {
        this.activity = activity;
        paused = true;
    }

    public void onResume(Activity activity) {
        this.activity = activity;
        paused = false;
    }

    /** Shows the offerwall: the listener is told it opened, then that it closed. */
    public void showOfferwall(String placementId, JSONObject settings) {
        IronSourceObject.Listeners listeners = IronSourceObject.getInstance().listeners;
        listeners.ow("onOfferwallOpened", OfferwallListener::onOfferwallOpened);
        listeners.ow("onOfferwallClosed", OfferwallListener::onOfferwallClosed);
    }
}
