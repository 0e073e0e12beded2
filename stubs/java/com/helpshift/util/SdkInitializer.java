// Stand-in for the support desk SDK's initializer: keeps the application it was initialized with.
package com.helpshift.util;

import android.app.Application;

public class SdkInitializer {
    public static volatile Application application;

    public static void init(Application application) {
        SdkInitializer.application = application;
    }
}
