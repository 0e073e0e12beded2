// Stand-in for the support desk SDK's API executor factory: the one executor the API calls go through.
package com.helpshift.util.concurrent;

import com.helpshift.util.a.a_2;

public class ApiExecutorFactory {
    public static final class Holder {
        public static final a_2 instance = new a_2();
    }
}
