// Stand-in for the IronSource ads SDK: an ad unit manager that follows the activity (onResume is called on resume).
package com.ironsource.mediationsdk;

import android.app.Activity;

public interface AdUnitManager {
    void onResume(Activity activity);
}
