// Stand-in for the support desk SDK's core manager singleton; initialization only creates it.
package com.helpshift.core;

public class CoreManager {
    public static final class Holder {
        public static final CoreManager instance = new CoreManager();
    }
}
