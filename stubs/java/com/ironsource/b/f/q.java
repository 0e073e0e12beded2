// Stand-in for the IronSource ads SDK: the rewarded-video listener interface.
package com.ironsource.b.f;

import com.ironsource.b.d.b_2;
import com.ironsource.b.e.k;

public interface q {
    void onRewardedVideoAvailabilityChanged(boolean available);
    void onRewardedVideoAdStarted();
    void onRewardedVideoAdEnded();
    void onRewardedVideoAdRewarded(k placement);
    void onRewardedVideoAdOpened();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAdShowFailed(b_2 error);
    void onRewardedVideoAdClicked(k placement);
}
