// Stand-in for the IronSource ads SDK: an offerwall placement (placementId is its id, placementName its name).
package com.ironsource.mediationsdk.model;

public class OfferwallPlacement {
    public final int placementId;
    public final String placementName;

    public OfferwallPlacement(int id, String name) {
        placementId = id;
        placementName = name;
    }

    @Override
    public String toString() {
        return placementName;
    }
}
