// Stand-in for the IronSource ads SDK: an interstitial placement (placementName is its name).
package com.ironsource.mediationsdk.model;

public class InterstitialPlacement {
    public final String placementName;

    public InterstitialPlacement(String name) {
        placementName = name;
    }

    @Override
    public String toString() {
        return placementName;
    }
}
