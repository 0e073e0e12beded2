// Stand-in for the IronSource ads SDK: the interstitial listener interface.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialListener {
    void onInterstitialAdShowSucceeded();
    void onInterstitialAdReady();
    void onInterstitialAdShowFailed(IronSourceError error);
    void onInterstitialAdOpened();
    void onInterstitialAdLoadFailed(IronSourceError error);
    void onInterstitialAdClosed();
    void onInterstitialAdClicked();
}
