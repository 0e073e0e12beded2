// Stand-in for the IronSource ads SDK: loads an interstitial (ready once initialised, else a load failure).
package com.ironsource.b;

public class i {
    public static void a() {
        final k ironSource = k.a();
        if (ironSource.e_3 == null) {
            final com.ironsource.b.d.b_2 error = com.ironsource.b.h.b_2.a("loadInterstitial called before init", "Interstitial");
            ironSource.i_3.is("onInterstitialAdLoadFailed", listener -> listener.onInterstitialAdLoadFailed(error));
            return;
        }
        ironSource.e_3.load();
    }
}
