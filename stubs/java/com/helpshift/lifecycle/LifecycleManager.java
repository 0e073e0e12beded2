// Stand-in for the support desk SDK's app lifecycle manager singleton; initialization only creates it.
package com.helpshift.lifecycle;

public class LifecycleManager {
    public static final class Holder {
        public static final LifecycleManager instance = new LifecycleManager();
    }
}
