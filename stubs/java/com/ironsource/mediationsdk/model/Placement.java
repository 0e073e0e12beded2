// Stand-in for the IronSource ads SDK: a rewarded-video placement (placementName is its name).
package com.ironsource.mediationsdk.model;

public class Placement {
    public final String placementName;

    public Placement(String name) {
        placementName = name;
    }

    @Override
    public String toString() {
        return placementName;
    }
}
