// Stand-in for the support desk SDK's API executor factory: the one executor the API calls go through.
package com.helpshift.util.concurrent;

public class ApiExecutorFactory {
    public static final class Holder {
        public static final ApiExecutor instance = new ApiExecutor();
    }
}
