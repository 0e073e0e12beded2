// Stand-in for the IronSource ads SDK: the ad network adapter; it follows the activity's pause/resume and shows the offerwall.
package com.ironsource.b;

import android.app.Activity;

import com.ironsource.b.f.m;

import org.json.JSONObject;

public class b_2 {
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
        k.Listeners listeners = k.a().i_3;
        listeners.ow("onOfferwallOpened", m::onOfferwallOpened);
        listeners.ow("onOfferwallClosed", m::onOfferwallClosed);
    }
}
