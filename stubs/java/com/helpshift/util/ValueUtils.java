// Stand-in for the support desk SDK's value helpers: empty-string check.
package com.helpshift.util;

public class ValueUtils {
    /** True for null, "" and blank strings. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
