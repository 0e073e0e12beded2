// Stand-in for the IronSource ads SDK: an ad unit manager that follows the activity (a is called on resume).
package com.ironsource.b;

import android.app.Activity;

public interface a_2 {
    void a(Activity activity);
}
