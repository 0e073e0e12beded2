// Stand-in for the IronSource ads SDK: loads an interstitial (ready once initialised, else a load failure).
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.utils.ErrorBuilder;

public class IronSource {
    public static void loadInterstitial() {
        final IronSourceObject ironSource = IronSourceObject.getInstance();
        if (ironSource.interstitialManager == null) {
            final IronSourceError error = ErrorBuilder.buildInitFailedError("loadInterstitial called before init", "Interstitial");
            ironSource.listeners.is("onInterstitialAdLoadFailed", listener -> listener.onInterstitialAdLoadFailed(error));
            return;
        }
        ironSource.interstitialManager.load();
    }
}
