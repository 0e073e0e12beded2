// Stand-in for the customer-support SDK's shared helpers that JsonUtil calls.
package csdk.glucustomersupport.util;

import java.util.HashMap;
import java.util.Map;

public class GluUtil {
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /** The throwable as an unchecked exception to throw; errors are thrown as they are. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
