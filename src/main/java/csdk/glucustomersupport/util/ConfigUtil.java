package csdk.glucustomersupport.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Reads values from a tree of nested Map<String, Object> by dot-separated path. For example,
 * "a.b.c" reads settings["a"]["b"]["c"]. The typed getters return the default only when the value
 * is absent or null. A value of the wrong type throws IllegalArgumentException instead of falling
 * back.
 */
public class ConfigUtil {
    /**
     * Gets a boolean value from settings object searching for key.
     */
    public static boolean getBoolean(@Nullable Object settings, @NonNull String key) {
        return getBoolean(settings, key, false);
    }

    /**
     * Gets a double value from settings object searching for key.
     */
    public static double getDouble(@Nullable Object settings, @NonNull String key) {
        return getDouble(settings, key, 0.0);
    }

    /**
     * Gets a list value from settings object searching for key.
     */
    public static List<Object> getList(@Nullable Object settings, @NonNull String key) {
        return getList(settings, key, null);
    }

    /**
     * Gets a long value from settings object searching for key.
     */
    public static long getLong(@Nullable Object settings, @NonNull String key) {
        return getLong(settings, key, 0);
    }

    /**
     * Gets a map value from settings object searching for key.
     */
    @Nullable
    public static Map<String, Object> getMap(@Nullable Object settings, @NonNull String key) {
        return getMap(settings, key, null);
    }

    /**
     * Gets an object from settings object searching for key.
     */
    public static Object getObject(@Nullable Object settings, @NonNull String key) {
        return getObject(settings, key, null);
    }

    /**
     * Gets a string value from settings object searching for key.
     */
    @Nullable
    public static String getString(@Nullable Object settings, @NonNull String key) {
        return getString(settings, key, null);
    }

    /**
     * Splits a key into an array of keys based on a delimiter so that we can navigate settings objects for embedded
     * settings
     */
    @NonNull
    private static String[] splitPath(@NonNull String path) {
        //  RegEx, so dot needs to be escaped.
        return path.split("\\.");
    }

    /**
     * Gets a boolean value from settings object searching for key and falling back to default if not found.
     */
    public static boolean getBoolean(@Nullable Object settings, @NonNull String key, boolean defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String s = (String) value;
            // The match is exact and case-sensitive, so "TRUE" or " true" throws.
            if (TextUtils.equals(s, "true")) {
                return true;
            } else if (TextUtils.equals(s, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + s + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + value);
        }
    }

    /**
     * Gets a double value from settings object searching for key and falling back to default if not found.
     */
    public static double getDouble(@Nullable Object settings, @NonNull String key, double defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            // Text that is not a number throws NumberFormatException.
            return Double.parseDouble((String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for double value: " + value);
        }
    }

    /**
     * Gets a list value from settings object searching for key and falling back to default if not found.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<Object> getList(@Nullable Object settings, @NonNull String key, @Nullable List<Object> defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof List) {
            // Elements are not checked. The stored list itself is returned, so changes to it
            // change the settings.
            return (List<Object>) value;
        } else {
            throw new IllegalArgumentException("Unsupported type for list value: " + value);
        }
    }

    /**
     * Gets a long value from settings object searching for key and falling back to default if not found.
     */
    public static long getLong(@Nullable Object settings, @NonNull String key, long defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 2.9 gives 2. The text "2.9" instead makes Long.parseLong
            // throw NumberFormatException.
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + value);
        }
    }

    /**
     * Gets a map value from settings object searching for key and falling back to default if not found.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> getMap(@Nullable Object settings, @NonNull String key, @Nullable Map<String, Object> defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Map) {
            // Values are not checked. The stored map itself is returned, so changes to it change
            // the settings.
            return (Map<String, Object>) value;
        } else {
            throw new IllegalArgumentException("Unsupported type for map value: " + value);
        }
    }

    /**
     * Gets an object from settings object searching for key and falling back to default if not found.
     */
    @Nullable
    public static Object getObject(@Nullable Object settings, @NonNull String key, @Nullable Object defaultValue) {
        if (settings != null) {
            String[] keys = splitPath(key);
            Object current = settings;
            for (String segment : keys) {
                if (current != null) {
                    // Every segment except the last must resolve to a Map. Any other type makes
                    // this unchecked cast throw ClassCastException.
                    current = ((Map<String, Object>) current).get(segment);
                } else {
                    // A null before the last segment, such as "a" missing in "a.b", gives the
                    // default.
                    return defaultValue;
                }
            }
            // A null or missing value at the last segment returns defaultValue too. The typed
            // getters pass null here and apply their own default.
            return current != null ? current : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Gets a string value from settings object searching for key and falling back to default if not found.
     */
    @Nullable
    public static String getString(@Nullable Object settings, @NonNull String key, @Nullable String defaultValue) {
        Object value = getObject(settings, key, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number || value instanceof Boolean) {
            // For example, 3.0 gives "3.0" and true gives "true".
            return value.toString();
        } else {
            throw new IllegalArgumentException("Unsupported type for string value: " + value);
        }
    }
}
