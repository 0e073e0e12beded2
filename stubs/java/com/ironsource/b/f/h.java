// Stand-in for the IronSource ads SDK: the interstitial listener interface.
package com.ironsource.b.f;

import com.ironsource.b.d.b_2;

public interface h {
    void onInterstitialAdShowSucceeded();
    void onInterstitialAdReady();
    void onInterstitialAdShowFailed(b_2 error);
    void onInterstitialAdOpened();
    void onInterstitialAdLoadFailed(b_2 error);
    void onInterstitialAdClosed();
    void onInterstitialAdClicked();
}
