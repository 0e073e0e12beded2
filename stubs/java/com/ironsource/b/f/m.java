// Stand-in for the IronSource ads SDK: the offerwall listener interface.
package com.ironsource.b.f;

import com.ironsource.b.d.b_2;

public interface m {
    void onOfferwallOpened();
    void onOfferwallShowFailed(b_2 error);
    boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
    void onGetOfferwallCreditsFailed(b_2 error);
    void onOfferwallClosed();
    void onOfferwallAvailable(boolean available);
}
