package csdk.glucustomersupport.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {

    /**
     * Puts the field in the object if the value is not null.
     */
    public static void optKeyValue(JSONStringer stringer, String key, Object value) throws JSONException {
        // A null value drops both key and value, so the field is absent rather than JSON null.
        if (value != null) {
            stringer.key(key);
            value(stringer, value);
        }
    }

    /**
     * Parses a json array string and returns its values as a list.
     */
    public static List<Object> parseJsonList(String json) throws JSONException {
        return Api11.parseJsonArray(json);
    }

    /**
     * Parses a json object string and returns its keys and values as a map.
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return Api11.parseJsonObject(json);
    }

    /**
     * Serializes an array into json token(s).
     */
    private static void serializeArray(JSONStringer stringer, Object array) throws JSONException {
        int length = Array.getLength(array);
        // Reflection covers primitive arrays too, so int[]{1, 2} is written as [1,2].
        stringer.array();
        for (int i = 0; i < length; ++i) {
            value(stringer, Array.get(array, i));
        }
        stringer.endArray();
    }

    /**
     * Serialize an object into a single one-entry json object.
     */
    private static void serializeDefaultObject(JSONStringer stringer, Object object) throws JSONException {
        stringer.object();
        optKeyValue(stringer, "str", object.toString());
        stringer.endObject();
    }

    /**
     * Serialize an iterable into a json array.
     */
    private static void serializeIterable(JSONStringer stringer, Iterable<?> it) throws JSONException {
        stringer.array();
        Iterator<?> i = it.iterator();
        while (i.hasNext()) {
            Object value = i.next();
            value(stringer, value);
        }
        stringer.endArray();
    }

    /**
     * Serializes a mapping into json token(s).  If keys are non-strings then these are marked as flat maps.
     */
    private static void serializeMap(JSONStringer stringer, Map<?, ?> map) throws JSONException {
        boolean hasNonStringKeys = false;
        for (Object key : map.keySet()) {
            // Any CharSequence counts as a string key. A single non-string key switches the whole
            // map to the flatmap form.
            if (!(key instanceof CharSequence)) {
                hasNonStringKeys = true;
                break;
            }
        }

        if (hasNonStringKeys) {
            serializeMapWithNonStringKeys(stringer, map);
        } else {
            stringer.object();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                stringer.key(entry.getKey().toString());
                value(stringer, entry.getValue());
            }
            stringer.endObject();
        }
    }

    /**
     * Serialize a map where at least one key is not a string, since non-string keys is not allowed in an object so we
     * mark this as a special 'flatmap'.
     */
    private static void serializeMapWithNonStringKeys(JSONStringer stringer, Map<?, ?> map) throws JSONException {
        // For example, {1: "a"} becomes {"cls":"flatmap","v":[[1,"a"]]}, so keys keep their JSON
        // type.
        stringer.object();
        optKeyValue(stringer, "cls", "flatmap");
        stringer.key("v").array();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            stringer.array();
            value(stringer, entry.getKey());
            value(stringer, entry.getValue());
            stringer.endArray();
        }
        stringer.endArray();
        stringer.endObject();
    }

    /**
     * Serializes a throwable into a json object of the form {cls: {simple_class_name}, m: {message}}
     */
    private static void serializeThrowable(JSONStringer stringer, Throwable t) throws JSONException {
        stringer.object();
        optKeyValue(stringer, "cls", t.getClass().getSimpleName());
        // A null message is left out by optKeyValue, giving e.g. {"cls":"IOException"}.
        optKeyValue(stringer, "m", t.getMessage());
        stringer.endObject();
    }

    /**
     * Serializes a simple java types (null, number, boolean, character, char sequence, map, iterable, or array). Other
     * object types are also permitted, but if these don't be of one of these core forms then instead the object's
     * toString() is written under a "str" key so that the object is at least captured in some sense within the json
     * object.
     */
    public static String toJson(Object object) {
        JSONStringer stringer = new JSONStringer();
        try {
            value(stringer, object);
        } catch (JSONException e) {
            // The checked JSONException is not declared by toJson.
            throw GluUtil.propagate(e);
        }
        return stringer.toString();
    }

    /**
     * Returns a list of simple java types converted from the given JSONArray.
     */
    public static List<Object> toList(JSONArray json) {
        return (List<Object>) toSimpleJavaTypes(json);
    }

    /**
     * Returns a map of simple java types corresponding to an android.os.Bundle.
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    /**
     * Converts a json style object into simple java types like Boolean, Integer, Double, String, List and Map.
     *
     * @param src The json object to parse.
     * @return The object, transformed to a simple java type.
     */
    private static Object toSimpleJavaTypes(Object src) {
        if (src == null) {
            return src;
        } else if (src instanceof String) {
            return src;
        } else if (src instanceof Number) {
            return src;
        } else if (src instanceof Boolean) {
            return src;
        } else if (src instanceof CharSequence) {
            // Other CharSequence types and Character are turned into String. String, Number and
            // Boolean pass through unchanged.
            return src.toString();
        } else if (src instanceof Character) {
            return src.toString();
        } else if (src instanceof Iterable) {
            List<Object> list = new ArrayList<Object>();
            for (Object obj : (Iterable<Object>) src) {
                list.add(toSimpleJavaTypes(obj));
            }
            return list;
        } else {
            Class<?> cls = src.getClass();
            if (cls.isArray()) {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0, n = Array.getLength(src); i < n; ++i) {
                    list.add(toSimpleJavaTypes(Array.get(src, i)));
                }
                return list;
            }
            if (src instanceof Bundle) {
                Map<String, Object> map = GluUtil.createMap();
                Bundle bundle = (Bundle) src;
                for (String key : bundle.keySet()) {
                    map.put(key, toSimpleJavaTypes(bundle.get(key)));
                }
                return map;
            } else if (src instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) src;
                List<Object> list = new ArrayList<Object>();
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    list.add(toSimpleJavaTypes(jsonArray.opt(i)));
                }
                return list;
            } else if (src instanceof JSONObject) {
                Map<String, Object> map = GluUtil.createMap();
                JSONObject jsonObject = (JSONObject) src;
                for (Iterator i = jsonObject.keys(); i.hasNext(); ) {
                    String key = (String) i.next();
                    map.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
                }
                return map;
            } else if (src == JSONObject.NULL) {
                return null;
            } else {
                // Any type not handled above, such as a plain custom object, throws.
                throw new IllegalArgumentException("Unsupported type " + src.getClass());
            }
        }
    }

    /**
     * Outputs an object of simple java type as a JSON value.  Null values are output as JSON null, number values are
     * output as numeric values, boolean values are output as boolean values, ISerializableJsonObject objects are output
     * as nested json fields, map objects are output into nested json objects, array/iterables output into json arrays.
     * Otherwise the object is output as toString.
     */
    public static void value(JSONStringer stringer, Object object) throws JSONException {
        // Order matters. ISerializableJsonObject is tested before Map and Iterable, so a type
        // implementing both is written by its own write method. Throwable comes after the core
        // types, and anything left becomes {"str": toString()}.
        if (object == null) {
            stringer.value(object);
        } else if (object instanceof ISerializableJsonObject) {
            // write() only adds keys. The enclosing braces are opened and closed here.
            stringer.object();
            ((ISerializableJsonObject) object).write(stringer);
            stringer.endObject();
        } else if (object instanceof Number || object instanceof Boolean || object instanceof CharSequence || object instanceof Character) {
            stringer.value(object);
        } else if (object instanceof Map) {
            serializeMap(stringer, (Map<?, ?>) object);
        } else if (object instanceof Iterable) {
            serializeIterable(stringer, (Iterable<?>) object);
        } else if (object.getClass().isArray()) {
            serializeArray(stringer, object);
        } else if (object instanceof Throwable) {
            serializeThrowable(stringer, (Throwable) object);
        } else {
            // Non-null, but not something that we can deal with directly so fallback to default object
            serializeDefaultObject(stringer, object);
        }
    }

    /**
     * Parses a json array string into a list, or returns null for an empty string.
     */
    public static List<Object> toList(String json) {
        // Both null and "" return null. Whitespace-only text still goes to the parser.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parseJsonList(json);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    /**
     * Returns a map of simple java types corresponding to a JSONObject.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    /**
     * Parses a json object string into a map, or returns null for an empty string.
     */
    public static Map<String, Object> toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parseJsonObject(json);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }
    }

    /**
     * android.util.JsonReader exists only from API level 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {
        /**
         * Utility for parsing json arrays.
         */
        public static List<Object> parseJsonArray(String json) throws JSONException {
            try {
                JsonReader jsonReader = new JsonReader(new StringReader(json));
                // Lenient mode also accepts non-standard input, such as unquoted names,
                // single-quoted strings and a top-level value that is not an object or array.
                jsonReader.setLenient(true);
                return parseJsonArray(jsonReader);
            } catch (IOException e) {
                throw GluUtil.propagate(e);
            }
        }

        /**
         * Utility for parsing json objects.
         */
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new StringReader(json));
                jsonReader.setLenient(true);
                return parseJsonObject(jsonReader);
            } catch (IOException e) {
                throw GluUtil.propagate(e);
            } finally {
                if (jsonReader != null) {
                    try {
                        // An IOException from close propagates and replaces the parse result or
                        // any earlier exception.
                        jsonReader.close();
                    } catch (IOException e) {
                        throw GluUtil.propagate(e);
                    }
                }
            }
        }

        public static Object parseJsonValue(JsonReader jsonReader) throws JSONException, IOException {
            JsonToken jsonToken = jsonReader.peek();
            if (jsonToken == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(jsonReader);
            } else if (jsonToken == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(jsonReader);
            } else if (jsonToken == JsonToken.BOOLEAN) {
                return jsonReader.nextBoolean();
            } else if (jsonToken == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            } else if (jsonToken == JsonToken.NUMBER) {
                // Numbers are read as text to choose the type: "1.5" and "1e3" become Double, and
                // "42" becomes Long. An integer outside the long range, such as
                // 9223372036854775808, throws NumberFormatException.
                String number = jsonReader.nextString();
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                return Long.parseLong(number);
            } else if (jsonToken == JsonToken.STRING) {
                return jsonReader.nextString();
            }
            // Reached for tokens that cannot start a value, such as END_DOCUMENT.
            throw new JSONException("Unexpected token " + jsonToken);
        }

        public static List<Object> parseJsonArray(JsonReader jsonReader) throws JSONException, IOException {
            List<Object> array = new ArrayList<Object>();
            jsonReader.beginArray();
            // An empty array "[]" yields an empty list.
            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                array.add(parseJsonValue(jsonReader));
            }
            jsonReader.endArray();
            return array;
        }

        public static Map<String, Object> parseJsonObject(JsonReader jsonReader) throws JSONException, IOException {
            Map<String, Object> map = GluUtil.createMap();
            jsonReader.beginObject();
            JsonToken jsonToken;
            while ((jsonToken = jsonReader.peek()) != JsonToken.END_OBJECT) {
                // Inside an object only a name may come before the closing brace.
                if (jsonToken != JsonToken.NAME) {
                    throw new JSONException("Expected } or name but found " + jsonToken);
                }
                String name = jsonReader.nextName();
                // A repeated name keeps only its last value, since put replaces.
                map.put(name, parseJsonValue(jsonReader));
            }
            jsonReader.endObject();
            return map;
        }
    }

    public static class Api1 {
        /**
         * Utility for parsing json arrays.
         */
        public static List<Object> parseJsonArray(String json) throws JSONException {
            return toList(new JSONArray(json));
        }

        /**
         * Utility for parsing json objects.
         */
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            return toMap(new JSONObject(json));
        }
    }
}
