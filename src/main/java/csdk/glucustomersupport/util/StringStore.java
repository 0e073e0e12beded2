/*
 * Reads and writes named strings in a key-value store that lives in a separate central-services
 * class, reached only through reflection. Each enum key maps to a fixed store name, which get and
 * set pass to that class's static get(String) or set(String, String). When the class or method is
 * missing, reads return null and writes do nothing. init and destroy send the special keys "*init"
 * and "*destroy", with this module's name as the value.
 */
package csdk.glucustomersupport.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StringStore {

    public enum Key {
        ANALYTICS_ID,
        LOCATION_ISO_CODE,
        IDENTITY_PIN,
        UNDER_AGE_USER,
    }

    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final String getMethodName = "get";
    private static final String setMethodName = "set";

    /**
     * Each of the four constants has an entry, so the containsKey checks in get(Key) and set(Key,
     * String) fail only for a null key.
     */
    private static final Map<Key, String> keys = new HashMap<Key, String>() {
        {
            put(Key.ANALYTICS_ID, "AnalyticsID");
            put(Key.LOCATION_ISO_CODE, "LocationISOCode");
            put(Key.IDENTITY_PIN, "IdentityPin");
            put(Key.UNDER_AGE_USER, "UnderAge");
        }

    };

    public static void destroy() {
        set("*destroy", "glucustomersupport");
    }

    /**
     * Use reflection so that glucentralservice can be omitted sometimes.
     */
    private static String get(String key) {
        // The class and method are looked up again on every call. A non-String result fails the
        // cast and ends in the catch below, which returns null.
        try {
            Class<?> gcsClass = Class.forName(gcsClassName);
            Method method = gcsClass.getMethod(getMethodName, String.class);
            return (String) method.invoke(null, key);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            log("Can't find GCS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null and empty both fall back, so a stored "" yields defValue.
     */
    public static String getOrDefault(Key key, String defValue) {
        String value = StringStore.get(key);
        return (value == null || value.isEmpty()) ? defValue : value;
    }

    public static void init() {
        StringStore.set("*init", "glucustomersupport");
    }

    /**
     * Use reflection so that glucentralservice can be omitted sometimes.
     */
    private static void set(String key, String value) {
        try {
            Class<?> gcsClass = Class.forName(gcsClassName);
            Method method = gcsClass.getMethod(setMethodName, String.class, String.class);
            method.invoke(null, key, value);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            log("Can't find GCS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The body is empty, so the "Can't find GCS" and "Invalid Key" paths produce no output.
     */
    private static void log(String value) {
    }

    public static String get(Key key) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return null;
        }

        // For example, ANALYTICS_ID is read from the store under "AnalyticsID".
        return StringStore.get(keys.get(key));
    }

    public static void set(Key key, String value) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
        } else {
            StringStore.set(keys.get(key), value);
        }
    }

}
